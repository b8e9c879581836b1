package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.ClassObject;
import prirotor.GeoDataset;

/**
 * Generator of a class table describing the classes and attributes of a dataset.
 *
 */
public final class ClassTable {

	/**
	 * Uses a named logger instead of this class's own name.
	 */
	private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.mapconfig.ClassTable");

	private final HashMap<String, String> classDefinitions = new HashMap<String, String>();

	/**
	 * Classes to emit, in emit order; toString writes only these, not every class found.
	 */
	final ArrayList<String> classNames = new ArrayList<String>();

	/**
	 * Hash of the definitions joined in dataset class order, usable to tell whether two tables
	 * match.
	 */
	public final int hash; // Computed from the definitions.

	/** The number of levels in the class with the most levels. */
	public int maxLevel = 0;

	@NonNull
	String errorValue = "ERROR";

	@NonNull
	private final String datasetName;

	private final boolean includeHeader;

	@NonNull
	private final JsCodeBuilder encoder;

	public ClassTable(@NonNull JsCodeBuilder encoder, @NonNull GeoDataset dataset, boolean includeHeader) {
		this.encoder = encoder;
		this.datasetName = dataset.getName();
		this.includeHeader = includeHeader;

		String classTableSource = ""; // Holds all definitions for classes in the dataset.

		// Iterate over all classes in this dataset and convert them to JS snippets.
		for (int i = 0; i < dataset.nClasses(); i++) {
			StringBuilder sb = new StringBuilder();

			ClassObject classObj = dataset.classObjectByIndex(i);
			String name = classObj.getName();
			this.maxLevel = Math.max(this.maxLevel, dataset.getClassMaxLevel(name));

			// Header containing the internal ID.
			sb.append("i:").append(classObj.getId()).append(",");

			// List of attribute names with an inline, typed reference.
			sb.append("a:{");

			short attrId = classObj.firstAttributeId();
			boolean first = true;
			// 32767 marks the end of the attribute list.
			while (attrId != 32767) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				String attrName = classObj.getAttributeName(attrId);
				ClassObject attrClass = classObj.getAttributeClass(attrId);
				short attrType = attrClass.getPrimitiveType();

				// Type 12 marks a reference to another class; known aliases are turned into
				// negative type codes.
				if (attrType == 12) {
					// Check if the referred ClassObject corresponds to a known derived type.
					String aliasName = attrClass.getName();
					if ("sstring".equals(aliasName))
						attrType = -15;
					else if ("Coord2".equals(aliasName))
						attrType = -2;
					else if ("Coord2Path".equals(aliasName))
						attrType = -3;
					else if ("Coord2Ring".equals(aliasName))
						attrType = -4;
					else if ("string".equals(aliasName))
						attrType = -1;
					else {
						short member;
						// A class whose first member is named "enumValue" is treated as an enum
						// alias and takes that member's primitive type.
						if ((member = attrClass.firstAttributeId()) != 32767 &&
							"enumValue".equals(attrClass.getAttributeName(member))) {
							// Alias to a Enum class.
							attrType = attrClass.getAttributeClass(member).getPrimitiveType();
						}
					}
				}

				String attrDefinition = "{i:" + attrId + ",t" + ":" + attrType + "}";
				// The definition is stored as an alias from registerName, which toString expands
				// through resolveAliases.
				sb.append(attrName).append(":").append(this.encoder.registerName(attrDefinition));

				attrId = classObj.nextAttributeId(attrId);
			}

			sb.append("}"); // End of the attributes list.

			String classDefinition = sb.toString();
			this.classDefinitions.put(name, classDefinition);
			classTableSource += classDefinition;
		}

		this.hash = classTableSource.hashCode();
	}

	@Override
	@NonNull
	public final String toString() {
		ArrayList<String> classDefinitions = new ArrayList<String>();

		if (this.includeHeader) {
			// When requested, the header entry "p:" with true comes first.
			classDefinitions.add(new StringBuilder().append("p:").append(this.encoder.booleanLiteral(true)).toString());
		}

		for (String className : this.classNames) {
			String value = this.classDefinitions.get(className);

			// An unknown class is logged and skipped, so the output can hold fewer classes than
			// were referenced.
			if (value == null) {
				logger.error("Class '" + className + "' was referenced but could not be found in '" +	this.datasetName + "'");
				continue;
			}

			classDefinitions.add(className + ":{" + value + "}");
		}

		String definitionsSnippet = StringUtils.join(classDefinitions, ",");

		return "{" + this.encoder.resolveAliases(definitionsSnippet) + "}";
	}
}
