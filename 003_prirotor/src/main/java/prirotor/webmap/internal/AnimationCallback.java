/*
 * Forwards each start notification from the map component to its MapAnimator, so every call
 * advances the animation by one step; errors are logged, while paint and dispose do nothing.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

final class AnimationCallback implements ImageListener
{
	private final MapAnimator animator;


	AnimationCallback(MapAnimator animator)
	{
		this.animator = animator;
	}


	public final void start()
	{
		MapAnimator.stepFrom(animator);
	}


	public final void paint(Graphics graphics, int flags)
	{
	}


	public final void onError(Throwable exception)
	{
		MapAnimator.getLogger().error("Exception during update", exception);
	}


	public final void dispose()
	{
	}

}
