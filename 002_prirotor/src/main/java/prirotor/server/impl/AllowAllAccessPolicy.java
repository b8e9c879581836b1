/*
 * Grants every AccessPolicy check without condition: each can* method returns true whatever name,
 * descriptor or export type is passed, and usage notes are dropped.
 */
package prirotor.server.impl;

/**
 * Permission check for admitting everything.
 */
public final class AllowAllAccessPolicy implements AccessPolicy {
	@Override
	public final boolean canRead(String label, DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canWrite(String label, DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canCreate(String label, DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canUpdate(String label, DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canDelete(String label, DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canLoad(DatasetDescriptor descr) {
		return true;
	}

	@Override
	public final boolean canSave(DatasetDescriptor descr) {
		return true;
	}

	/**
	 * The export check never fails, so it leaves out the IOException that the interface allows.
	 */
	@Override
	public final boolean canExport(String key, DatasetDescriptor descr) {
		return true;
	}

	/**
	 * Intentionally empty: no per-user operation counts are recorded under this policy.
	 */
	@Override
	public final void noteUsage(String message, DatasetDescriptor descr, int operationCount) {
	}
}
