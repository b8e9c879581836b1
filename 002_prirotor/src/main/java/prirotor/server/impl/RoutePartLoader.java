/*
 * Loads route parts in the background: load wraps a part in a task, hands it to the thread pool
 * and returns at once. On a pool thread the task opens the dataset for the route name and part
 * number, reads all of its bytes and passes them to the part.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RoutePart;

public final class RoutePartLoader
{
	static final class RoutePartLoadTask implements Runnable
	{
		private final RoutePart part;
		private final String routeName;
		private final DatasetSource dl;

		private RoutePartLoadTask(String routeName, RoutePart part, DatasetSource dl)
		{
			this.routeName = routeName;
			this.part = part;
			this.dl = dl;
		}

		@Override
		public final void run()
		{
			try {
				Url url = dl.openDataset(routeName, part.number());
				part.loadData(ByteLoader.fromSource(url).readBytes());
			} catch (IOException e) {
				logger.error("Problem loading route part " + part.number(), e);
			}
		}
	}

	private static final Logger logger = Logger.get("prirotor.RoutePartLoader");
	private final String routeName;
	private final ThreadPool executor;
	private final DatasetSource dl;

	public RoutePartLoader(String routeName, ThreadPool executor, DatasetSource dl)
	{
		this.routeName = routeName;
		this.executor = executor;
		this.dl = dl;
	}

	public final void load(RoutePart part)
	{
		executor.execute(new RoutePartLoadTask(routeName, part, dl));
	}

}
