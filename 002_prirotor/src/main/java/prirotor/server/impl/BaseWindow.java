package prirotor.server.impl;

import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

public class BaseWindow extends Window implements ModuleListener
{
	public BaseWindow(final @NonNull String caption)
	{
		super(caption);
	}
	public BaseWindow(final @NonNull String caption, final @NonNull String name)
	{
		super(caption);
		this.setName(name);
	}
	
	/**
	 * The listener wraps windowAction, so model events on the map call onInit.
	 */
	public final void attachView(final @NonNull ServiceMapBase map)
	{
		map.addListener(new WeakModelListener(windowAction, map));
	}

	public final void attachView(final @NonNull ModuleManager manager)
	{
		// This window itself receives the module events through the wrapper.
		manager.addListener(new WeakEventListener(this, manager));
	}
	
	/**
	 * The text and the exception message are joined with a line break; a null message shows as an
	 * empty description.
	 */
	public final void showError(final @NonNull String text, final @NonNull Exception e)
	{
		this.showNotification(text + "<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
	}

	/**
	 * Empty defaults: a subclass overrides only the module events it needs.
	 */
	@Override public void onModuleLoaded(final @NonNull ModuleHolder module) { }
	@Override public void onModuleUnloaded(final @NonNull ModuleHolder module) { }
	@Override public void onModuleStarted(final @NonNull ModuleHolder module) { }
	@Override public void onModuleStopped(final @NonNull ModuleHolder module) { }
	
	/**
	 * Does nothing unless overridden; runs through windowAction on model events of an attached
	 * map.
	 */
	protected void onInit() { }
	/**
	 * Initialized after the constructor's super call, so attachView must not run from a
	 * superclass constructor or it would pass null.
	 */
	protected final ModelListener windowAction = this::onInit;
}
