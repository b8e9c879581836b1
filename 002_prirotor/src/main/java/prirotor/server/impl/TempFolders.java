package prirotor.server.impl;

import java.io.File;

/**
 * Manages a directory of temporary folders named by the hour, based
 * on the time returned by System.currentTimeMillis(), and deletes
 * the folders that have become too old. Make sure retainHours is
 * many times smaller than 1000.
 */
public final class TempFolders {

	// The directory contains folders named {0, 1, 2, ..., 999}, one
	// per hour (mod 1000). Folders outside the last retainHours hours
	// are deleted by the cleaner.

	/**
	 * How long folders exist before they are dropped.
	 */
	final int retainHours;

	/**
	 * Folder to contain timestamped folders: 0, 1, 2, ... 999, and so
	 * on.
	 */
	final File directory;


	/**
	 * Set to false to stop threads from continuing to execute.
	 */
	public boolean running = true;


	public final Cleaner cleaner;


	/**
	 * Creates a wrapper for a set directory containing timestamped
	 * folders, named by the hour, {0, 1, 2, ..., 999}, (mod 1000).
	 * Starts the cleaner thread if <code>retainHours > 0</code>.
	 * @param directory to contain hourly stamped folders.
	 * @param retainHours folders older than this are killed, <= 0 to
	 *                    disable old temp folder cleaning.
	 * @throws IllegalArgumentException if directory is null or not a directory.
	 */
	public TempFolders(File directory, int retainHours) {
		if (directory == null || !directory.isDirectory())
			throw new IllegalArgumentException("Not a directory: "+directory);
		this.directory = directory;
		this.retainHours = retainHours;
		cleaner = new Cleaner();
		if (this.retainHours > 0) {
			cleaner.start();
		}
	}


	//
	// Removes old folders every hour.
	//
	public final class Cleaner extends Thread {

		private TempFolders owner;

		public Cleaner() {
			super("PriroTor Temporary Folders Cleaner");
			// The owner reference keeps the running flag and the settings reachable from this
			// thread.
			this.owner = TempFolders.this;
		}

		@Override
		public final void run(){

			// Wait five minutes before the first pass.
			try {
				// An interrupt ends the wait early, and the passes then begin straight away.
				sleep(1000*60*5);
			}
			catch (InterruptedException e){
				if (owner.running)
					e.printStackTrace();
			}

			while (owner.running){
				try {

					// Current hour number (mod 1000), offset by two.
					long tm = System.currentTimeMillis();
					// The two-hour offset leaves slots just ahead of the current hour in place, so
					// folders named for the coming hours are not deleted.
					int hours = (int)(tm/1000/60/60) % 1000 + 2;
					if (hours >= 1000) hours -= 1000;

					int start = hours - owner.retainHours;
					int end = hours;
					boolean invert = false;
					// For example, hours 5 with retainHours 10 gives start -5. After the swap
					// start is 5 and end is 995, and folders strictly between those two are the
					// old ones.
					if (start < 0){ // We need to wrap around the 999-0 divide.
						invert = true;
						end = start + 1000;
						start = hours;
					}

					// listFiles returns null if the directory cannot be read; the Throwable catch
					// below then skips this pass.
					File[] files = owner.directory.listFiles();
					for (int x = 0; x < files.length; x++) {
						int num;
						try {
							// Only entries whose names are whole numbers are considered; anything
							// else in the directory is left alone.
							num = Integer.parseInt(files[x].getName());
						}
						catch(NumberFormatException e){
							continue;
						}
						if ((!invert && (num < start || num > end)) || (invert && ((num > start && num < end) || num < 0 || num > 1000))){
							deleteRecursively(files[x]);
						}
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}


				// Sleep an hour.
				try {
					sleep(1000*60*60);
				}
				catch (InterruptedException e){
					if (owner.running)
						e.printStackTrace();
				}
			}
		}


		// Recursively delete a file.
		private void deleteRecursively(File f) {

			// Children are removed first because a directory can only be deleted once it is empty.
			if (f.isDirectory()){
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++){
					deleteRecursively(files[i]);
				}
			}

			if (!f.delete()) {

				// Wait a moment before trying again.
				try {
					// The pause gives a file that is still briefly held open a chance to be
					// released before the single retry.
					sleep(500);
				}
				catch (InterruptedException unused){
					if (owner.running)
						unused.printStackTrace();
				}

				// Try again.
				f.delete();
			}
		}
	}
}
