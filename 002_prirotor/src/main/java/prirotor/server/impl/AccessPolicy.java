package prirotor.server.impl;

import java.io.IOException;

/**
 * Interface for the permission checks on datasets.
 */
public interface AccessPolicy {
	/**
	 * Check if this name can be used to read the name dataset.
	 * 
	 * @param name       the dataset name
	 * @param descriptor the dataset descriptor
	 * @return true if dataset can be read, false otherwise.
	 */
	boolean canRead(String name, DatasetDescriptor descriptor);

	/**
	 * Check if this name can be used to write to the named dataset.
	 * 
	 * @param name       the dataset name
	 * @param descriptor the dataset descriptor
	 * @return true if dataset can be written to, false otherwise.
	 */
	boolean canWrite(String name, DatasetDescriptor descriptor);

	/**
	 * Check if this name can be used to create the specified dataset.
	 * 
	 * @param name       the dataset name
	 * @param descriptor the dataset descriptor
	 * @return true if the dataset can be created, false otherwise.
	 */
	boolean canCreate(String name, DatasetDescriptor descriptor);

	/**
	 * Check if this name can be used to update the specified dataset.
	 * 
	 * @param name       the dataset name
	 * @param descriptor the dataset descriptor
	 * @return true if the dataset can be updated, false otherwise.
	 */
	boolean canUpdate(String name, DatasetDescriptor descriptor);

	/**
	 * Check if this name can be used to delete the specified dataset.
	 * 
	 * @param name       the dataset name
	 * @param descriptor the dataset descriptor
	 * @return true if the dataset can be deleted, false otherwise.
	 */
	boolean canDelete(String name, DatasetDescriptor descriptor);

	/**
	 * Check if this dataset can be loaded.
	 * 
	 * @param descriptor the dataset descriptor
	 * @return true if the dataset can be loaded, false otherwise.
	 */
	boolean canLoad(DatasetDescriptor descriptor);

	/**
	 * Check if this dataset can be saved.
	 * 
	 * @param descriptor the dataset descriptor
	 * @return true if the dataset can be saved, false otherwise.
	 */
	boolean canSave(DatasetDescriptor descriptor);

	/**
	 * Check if this user can export to a certain format.
	 * 
	 * @param exportType   the export type name
	 * @param descriptor   the dataset descriptor
	 * @return true if the dataset can be exported, false otherwise.
	 */
	boolean canExport(String exportType, DatasetDescriptor descriptor) throws IOException;

	/**
	 * Makes a note of the invocation of the operation asssociated with a given
	 * user.
	 * 
	 * @param userName          the user name
	 * @param descriptor        the dataset descriptor
	 * @param operationCount    the number of operations made
	 */
	void noteUsage(String userName, DatasetDescriptor descriptor, int operationCount);
}
