package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Formatiert eine Adresse
 */
public final class AddressStringFormatter {
	/**
	 * Kept in configuration order; format() appends the pieces in this same order, so separators
	 * only work between items configured around them.
	 */
	private final List<FormatElement> entries  = new ArrayList<>();

	final String                      name;
	private final Map<Short, Short>   flagsByType;

	/*
	 * Format einer Elementliste:
	 *
	 * <subelements>
	 * 	<text>Teststring</text>
	 * 	<separator weak="false">, </separator>
	 * 	<item type="0"></item>
	 * </subelements>
	 */
	/**
	 * Initialisiert eine neue Einstellungsliste.
	 *
	 * @param configDir Einstellungen für diese Liste
	 * @throws Exception
	 */
	public AddressStringFormatter(@NonNull ConfigNode configDir) throws Exception {
		this.name = configDir.getValue("name");
		this.flagsByType = new HashMap<>();

		// Each sub-node becomes one element; any name other than text, item or separator aborts
		// construction with an exception.
		for(ConfigNode element:configDir.getSubNodes()) {
			String elementName = element.getName();

			switch(elementName) {
				case "text":
					this.entries.add(new TextFormat(element.getContents()));
				break;
				case "item":
					ItemFormat format = new ItemFormat(element.getValue("type"), element.getValue("alttype", (String) null), element.getValue("iftype", (String) null), element.getValue("hidden", false));
					this.entries.add(format);

					// Flags aggregieren
					short typeFlags;
					Short storedTypeFlags = this.flagsByType.get(format.typeCode);

					// Flags for a type are the OR of the alias codes of every item of that type; a
					// plain item contributes 2. Example: items "5" and "5:code" give 2 | 8192 =
					// 8194.
					typeFlags = format.typeAliasCode;

					// Wenn keine Flags gesetzt sind, dann einen Dummy-Parameter setzen.
					if (typeFlags == 0) {
						typeFlags = 2;
					}

					if (storedTypeFlags != null) {
						typeFlags |= storedTypeFlags;
					}

					// Neuen Flags hinterlegen
					this.flagsByType.put(format.typeCode, typeFlags);
				break;
				case "separator":
					this.entries.add(new SeparatorFormat(element.getContents(), element.getValue("weak", false)));
				break;
				default:
					throw new Exception("Invalid element in AddressStringFormatter configuration " + this.name + ": " + elementName);
			}
		}
	}

	/**
	 * Returns 1 when no item of this type is configured. A result of 1 stands for plain items
	 * only, 2 means at least one plain item exists, and otherwise the aggregated flags come back
	 * as they are. The branches go from the most specific itemFlags combination to the least, so
	 * their order matters.
	 */
	public final short lookupFlags(short typeCode, short itemFlags) {
		// Flags für diesen Typ ermitteln
		Short storedTypeFlags = this.flagsByType.get(typeCode);
		short typeFlags;

		if (storedTypeFlags == null) {
			// Für diesen Typ ist kein Element konfiguriert
			return 1;
		} else {
			typeFlags = storedTypeFlags.shortValue();
		}

		if (GeoUtils.isBitSet(itemFlags) && (itemFlags & 0x400) != 0 && (itemFlags & 0x4000) != 0) {
			if ((typeFlags & 2) != 0) {
				return 2;
			} else if ((~2 & typeFlags) == 0) {
				return 1;
			} else {
				return typeFlags;
			}
		} else if (GeoUtils.isBitSet(itemFlags) && (itemFlags & 0x400) != 0) {
			if ((~2 & typeFlags) == 0) {
				return 1;
			} else {
				return typeFlags;
			}
		} else if (GeoUtils.isBitSet(itemFlags)) {
			if ((typeFlags & 2) != 0) {
				return 2;
			} else {
				return 1;
			}
		} else if ((~2 & typeFlags) == 0) {
			return 1;
		} else {
			return typeFlags;
		}
	}

	/**
	 * Gibt einen formatierten String zurück.
	 *
	 * @param     address             Zu formatierende Adresse
	 * @return     Formatierter String
	 */
	public final String format(AddressItem address) {
		ArrayList<FormatPiece> formatPieces = new ArrayList<>();

		// Alle Elemente anfügen
		for (FormatElement formatElement:this.entries) {
			formatElement.append2(address, formatPieces);
		}

		// Wenn am Ende ein Join-String übrigbleibt, diesen entfernen
		if (formatPieces.size() > 0 && formatPieces.get(formatPieces.size() - 1).source instanceof SeparatorFormat) {
			formatPieces.remove(formatPieces.size() - 1);
		}

		// Alle Elemente zusammenfügen
		StringBuilder formatted = new StringBuilder();
		for (FormatPiece formatPiece:formatPieces) {
			formatted.append(formatPiece.text);
		}

		return formatted.toString();
	}

	// Durchsucht die Adresse und ihre übergeordneten Elemente nach einem Element des angegebenen Typs.
	// Beim Finden wird das Element zurückgegeben, sonst null
	static AddressItem findItem(AddressItem address, short typeCode, short lookupFlags) {
		AddressItem item = address;

		while (item != null) {
			if (item.typeCode == typeCode &&
					(lookupFlags == 0 || (item.isAlias() && (item.flags & lookupFlags) != 0)) &&
					(lookupFlags != 0 || !item.isAlias() || (item.flags & 0x6000) == 0)) {
				return item;
			}

			item = item.parent;
		}

		return null;
	}

	static final class ItemFormat extends FormatElement {
		final short typeCode;
		final short typeAliasCode;

		private final short altTypeCode;
		private final short altAliasCode;

		private final short ifTypeCode;
		private final short ifAliasCode;

		/**
		 * Each code may be written as "type:alias", where alias is code, codename or alternative.
		 * A missing or unknown alias, such as "5:", is rethrown with the type text. A non-numeric
		 * type fails in Short.parseShort. -1 means no alt or if type.
		 */
		public ItemFormat(String typeCode, String altTypeCode, String ifTypeCode, boolean hide) throws Exception {
			short typeAliasCode = 0;
			short altAliasCode = 0;
			short ifAliasCode = 0;

			if (typeCode.indexOf(':') >= 0) {
				try {
					// Sonderbehandlung für Teilen
					String[] elements = typeCode.split(":");

					// Element-Code auslesen
					typeAliasCode = parseAliasCode(elements[1]);

					// Und das zu suchende Element trennen
					typeCode = elements[0];
				} catch (Exception e) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + typeCode);
				}
			}

			if (altTypeCode != null && altTypeCode.indexOf(':') >= 0) {
				try {
					// Sonderbehandlung für Teilen
					String[] elements = altTypeCode.split(":");

					// Element-Code auslesen
					altAliasCode = parseAliasCode(elements[1]);

					// Und das zu suchende Element trennen
					altTypeCode = elements[0];
				} catch (Exception e) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + altTypeCode);
				}
			}

			if (ifTypeCode != null && ifTypeCode.indexOf(':') >= 0) {
				try {
					// Sonderbehandlung für Teilen
					String[] elements = ifTypeCode.split(":");

					// Element-Code auslesen
					ifAliasCode = parseAliasCode(elements[1]);

					// Und das zu suchende Element trennen
					ifTypeCode = elements[0];
				} catch (Exception e) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + ifTypeCode);
				}
			}

			// Element-Code suchen
			this.typeCode = Short.parseShort(typeCode);
			this.typeAliasCode = typeAliasCode;

			this.altTypeCode = altTypeCode != null ? Short.parseShort(altTypeCode) : -1;
			this.altAliasCode = altAliasCode;

			// Wenn das ausgeblendet werden soll, dann ebenso mit IF
			this.ifTypeCode = hide ? -2 : (ifTypeCode != null ? Short.parseShort(ifTypeCode) : -1);
			this.ifAliasCode = ifAliasCode;
		}

		@Override
		public final void append2(AddressItem parent, ArrayList<FormatPiece> formatPieces) {
			// Element suchen
			AddressItem item = findItem(parent, this.typeCode, this.typeAliasCode);
			// Only positive codes are looked up, so -1 (no alt type) is skipped.
			if (item == null && this.altTypeCode > 0) {
				// Alternatives Element für das Element finden
				item = findItem(parent, this.altTypeCode, this.altAliasCode);
			}

			if (item != null) {
				// Wenn das If definitiv ausgeschlossen werden soll, keine Daten ausgeben
				if (this.ifTypeCode == -2) {
					return;
				}

				// Wenn ein IF existiert und der aktuelle Typ nicht den Straßen-Namen enthält, dann überprüfen, ob das IF-Element gefunden wurde
				if (this.ifTypeCode > 0 && !item.hasStreetName()) {
					AddressItem ifItem = findItem(parent, this.ifTypeCode, this.ifAliasCode);
					if (ifItem == null) {
						return;
					}
				}

				formatPieces.add(new FormatPiece(item.name, this));
			}
		}

		private static short parseAliasCode(String code) throws Exception {
			switch(code) {
				case "code":
					return 8192;
				case "codename":
					return 16384;
				case "alternative":
					return 2048;
				default:
					throw new Exception("Invalid alias code");
			}
		}
	}

	static final class SeparatorFormat extends FormatElement {
		private final String text;
		private final boolean hideIfDoubled;

		public SeparatorFormat(String text, boolean hideIfDoubled) {
			this.text = text;
			this.hideIfDoubled = hideIfDoubled;
		}

		@Override
		public final void append2(AddressItem parent, ArrayList<FormatPiece> formatPieces) {
			// If the previous piece is a weak separator, it is replaced by this one; a strong one
			// stays and this one is dropped. Example: "A", weak ", ", strong " - " gives "A - ".
			FormatPiece lastPiece = null;

			if (formatPieces.size() > 0) {
				lastPiece = formatPieces.get(formatPieces.size() - 1);
			}

			// Folgt dieses Trennzeichen auf ein anderes, wird ein schwaches ersetzt, sonst dieses übersprungen
			if (lastPiece != null && lastPiece.source instanceof SeparatorFormat) {
				if (!((SeparatorFormat) lastPiece.source).hideIfDoubled) {
					return;
				}
				formatPieces.remove(formatPieces.size() - 1);
			}

			// Am Anfang wird kein Trennzeichen ausgegeben
			if (lastPiece != null) {
				formatPieces.add(new FormatPiece(this.text, this));
			}
		}
	}

	static final class TextFormat extends FormatElement {
		private final String text;

		public TextFormat(String text) {
			this.text = text;
		}

		@Override
		public final void append2(AddressItem parent, ArrayList<FormatPiece> formatPieces) {
			formatPieces.add(new FormatPiece(this.text, this));
		}
	}

	/**
	 * The private constructor limits subclasses to the nested format classes.
	 */
	abstract static class FormatElement {
		private FormatElement() {}

		public abstract void append2(AddressItem parent, ArrayList<FormatPiece> formatPieces);
	}

	/**
	 * The source is kept so separators can be recognised among the pieces already emitted.
	 */
	static final class FormatPiece {
		public final String text;
		public final FormatElement source;

		FormatPiece(String text, FormatElement source) {
			this.text = text;
			this.source = source;
		}
	}
}
