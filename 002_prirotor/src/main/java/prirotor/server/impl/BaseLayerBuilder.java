/*
 * Turns one Layer configuration element into a JavaScript statement that constructs a base layer
 * bound to an already declared dataset and passes it a list of styles. The constructor does all
 * the work once. It looks up the dataset on the shared JsCodeBuilder and counts the use. It
 * appends the layer options, then builds one JSON object per ClassLevelStyle child through
 * buildStyle and the add helpers, and stores the finished text. render later fills in the
 * dataset's current reference and resolves aliases, so it must run after the writer's var
 * declaration has been built. Any failure while constructing is reported as a
 * LocatedConfigException tied to the layer element.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Creates an initializer for a Layer Instance and its styles
 */
public final class BaseLayerBuilder implements Renderable {
    /**
     * Generated statement, fixed at construction; it stays empty when the layer has no styles.
     */
    private final @NonNull String code;
    /**
     * Dataset the layer draws from; its use count was raised once by this layer, and its reference
     * is only filled in during render.
     */
    private final @NonNull Attribute dataset;
    /**
     * Shared writer whose name registry, aliases and dataset table are also used by every other
     * fragment of the same map.
     */
    private final @NonNull JsCodeBuilder writer;

    public BaseLayerBuilder(@NonNull XmlConfig e, @NonNull JsCodeBuilder writer) throws LocatedConfigException {
        this.writer = writer;
        StringBuilder layerBuffer;

        // Every exception raised below, including number parsing errors and a missing style child,
        // is caught at the end and rewrapped with this element's location.
        try {

            // The dataset must have been declared before using it in a layer
            Attribute _dataset = writer.getDataset(e.getValue("dataset"));
            // Datasets are registered by the dataset fragments that MapConfigGenerator builds
            // before the layers, so a layer that names an unknown or later dataset fails here.
            if (_dataset == null) {
                throw new LocatedConfigException(e, "Dataset '" + e.getValue("dataset") + "' is not configured");
            }

            // Assigned only after the null check, so the final field never holds null.
            dataset = _dataset;

            // Count the use of the dataset
            dataset.increment();

            // Each layer has its own buffer, put it together from scratch
            layerBuffer = new StringBuilder();

            // The class name is registered, so it can be aliased
            layerBuffer.append("new ").append(writer.registerName(writer.namespace + ".BaseLayer")).append("(").append(this.writer.mapVar).append("");

            // Layer name
            layerBuffer.append("").append(this.writer.quoteString(e.getValue("name")));

            // Optional values are copied as written; drawOrder is not parsed or validated.
            if (e.hasValue("drawOrder")) {
                layerBuffer.append("").append(e.getValue("drawOrder"));
            }

            if (e.hasValue("levelResolutions")) {
                String parms = e.getValue("levelResolutions");

                if (parms != null) {
                    // Tokens are split on single spaces and each must parse as a double; two
                    // spaces in a row give an empty token, which makes Double.parseDouble throw,
                    // and the whole layer fails.
                    String[] splits = parms.split(" ");

                    for (int i = 0; i < splits.length; ++i) {
                        splits[i] = JsCodeBuilder.toJsNumber(Double.parseDouble(splits[i]));
                    }

                    // The complete array literal is registered as one name, so layers with
                    // identical resolution lists can share a single alias variable once the count
                    // reaches two.
                    parms = this.writer.registerName("[" + StringUtils.join(splits, ",") + "]");
                }

                layerBuffer.append("").append(parms);
            }

            if (e.hasValue("visible")) {
                // getValue with a default of true; the flag is written as a JavaScript boolean
                // expression rather than the word true or false.
                layerBuffer.append("").append(JsCodeBuilder.toJsBoolean(e.getValue("visible", true)));
            }

            layerBuffer.append("},[");

            // Appending read layer styles
            ConfigNode[] styles = e.getSubNodes("ClassLevelStyle");
            // A layer without ClassLevelStyle children produces no code at all, although its
            // dataset use has already been counted above.
            if (styles.length == 0) {
                // No styles configured for this layer
                this.code = "";
                return;
            }

            ArrayList<String> styleBuilderList = new ArrayList<>();

            for (ConfigNode node : styles) {
                // Only the first child of each ClassLevelStyle is used as the style; further
                // children are ignored, and a node with no child throws and is rewrapped as a
                // configuration error.
                ConfigNode style = node.getSubNodes()[0];

                JsonBuilder styleJsonBuilder = new JsonBuilder(this.writer);
                // buildStyle fills the style-specific fields first; the class, key and level
                // fields below are added to the same builder afterwards.
                String styleName = buildStyle(styleJsonBuilder, style);


                //////////////// classes processing ////////////////
                if (style.hasValue("showKey")) {
                    styleJsonBuilder.putQuotedString("", style.getValue("showKey"));

                    ArrayList<String> builders = new ArrayList<>();

                    // Each Show key is escaped for JavaScript and single-quoted, so keys "a" and
                    // "b" become the array text "['a','b']".
                    for (ConfigNode show : style.getSubNodes("Show")) {
                        String tmp2 = show.getValue("key");
                        builders.add("'" + StringEscapeUtils.escapeEcmaScript(tmp2) + "'");
                    }

                    styleJsonBuilder.putEncodedString("", "[" + StringUtils.join(builders, ",") + "]");
                }

                // The class is set on the dataset each time a style carries one, so with several
                // styles the dataset receives the names in document order.
                if (node.hasValue("class")) {
                    String clsValue = node.getValue("class");
                    this.dataset.setName(clsValue); // Just push the name down to the DS
                    styleJsonBuilder.putQuotedString("", clsValue);
                }

                //////////////// layer-level-styles processing  ////////////////
                addValue(styleJsonBuilder, node, "", "intermediateOptimize");

                // Numeric values are parsed with Double.parseDouble, so a non-numeric minLevel
                // aborts the layer with a location-tagged error.
                addNumericValue(styleJsonBuilder, node, "", "minLevel");
                addNumericValue(styleJsonBuilder, node, "", "maxLevel");

                addNumericValue(styleJsonBuilder, node, "", "minResolution");
                addNumericValue(styleJsonBuilder, node, "", "maxResolution");

                addNumericValue(styleJsonBuilder, node, "", "pass");

                // Each entry is a two-element array of the style type and its JSON object; the
                // entries are joined with commas and the list is closed with the call.
                styleBuilderList.add("['" + styleName + "',"+styleJsonBuilder.toJson() + "]");
            }

            layerBuffer.append(StringUtils.join(styleBuilderList, ",")).append("]);");
        } catch (Exception ex) {
            // Only the message survives; a LocatedConfigException thrown above is rewrapped with
            // the same element and text.
            throw new LocatedConfigException(e, ex.getMessage());
        }

        this.code = layerBuffer.toString();
    }

    /**
     * Chooses the fields to write from the style element's name and returns the type text for that
     * style. An unrecognised element name adds nothing and returns the initial value.
     */
    private @NonNull String buildStyle(@NonNull JsonBuilder builder, @NonNull ConfigNode style) throws ConfigException2 {
        String type = "";

        switch (style.getName()) {
            case "PointStyle":
                type = "";
                addValue(builder, style, "", "icon");
                // Icons are mapped with the quote character, so every mapped value becomes a
                // quoted string.
                addMappedValues(builder, style, "", "iconKey", "", "Icon", "'");
                break;
            case "LineStyle":
                type = "";
                addNumericValue(builder, style, "", "width");
                // Widths are mapped without quotes, so each mapped value is inserted as a bare
                // number expression.
                addMappedValues(builder, style, "", "widthKey", "", "Width", "");
                addValue(builder, style, "", "color");
                addMappedValues(builder, style, "", "colorKey", "", "Color", "'");

                if (style.hasValue("dashes")) {
                    try {
                        String dashes = style.getValue("dashes");
                        if (dashes != null) {
                            // The dashes list is written as encoded text, so it appears in the
                            // output as an array literal and not as a string.
                            builder.putEncodedString("", toNumericArray(dashes));
                        }
                    } catch (Exception e) {
                        throw new LocatedConfigException(style, e);
                    }
                }

                // Dashes entries with a missing or empty value are skipped; the rest are collected
                // into one object of key to numeric array.
                if (style.hasValue("dashesKey")) {
                    builder.putQuotedString("", style.getValue("dashesKey"));

                    JsonBuilder dashesBuilder = new JsonBuilder(writer);

                    for (ConfigNode d : style.getSubNodes("Dashes")) {
                        String val = d.getValue("value");
                        if (val != null && !val.isEmpty()) {
                            // Quote the key unless it matches the pattern
                            String key = d.getValue("key");
                            if (!key.matches("")) {
                                key = "'" + StringEscapeUtils.escapeEcmaScript(key) + "'";
                            }
                            dashesBuilder.putAutoTyped(key, toNumericArray(val));
                        }

                    }

                    builder.putString("", dashesBuilder.toJson());
                }

                // Width changes by resolution
                ConfigNode[] widthChanges = style.getSubNodes("WidthChange");
                // Each WidthChange becomes a "resolution:width" pair. The width is parsed as a
                // double and written through numberLiteral, so it is also registered for aliasing.
                // The pairs are wrapped in braces as one object literal.
                if (widthChanges.length > 0) {
                    ArrayList<String> directions = new ArrayList<>();
                    for (ConfigNode pair : widthChanges) {
                        String resolution;
                        try {
                            String pair1 = pair.getValue("resolution");
                            resolution = pair1.matches("") ? pair1 : "'" + StringEscapeUtils.escapeEcmaScript(pair1) + "'";
                            double width = Double.parseDouble(pair.getValue("width"));

                            resolution += ":" + writer.numberLiteral(width);
                        } catch (Exception e) {
                            // The error is tied to the failing WidthChange node, not to the style.
                            throw new LocatedConfigException(pair, e);
                        }
                        directions.add(resolution);
                    }

                    builder.putString("", "{"+ StringUtils.join(directions, ",")+"}");
                }
                break;
            case "PolygonStyle":
                type = "";
                addValue(builder, style, "", "color");
                addMappedValues(builder, style, "", "colorKey", "", "Color", "'");
                addValue(builder, style, "", "outlineColor");
                break;
            case "RasterStyle":
                type = "";
                break;
            case "TextStyle":
                type = "";
                addValue(builder, style, "", "color");
                addValue(builder, style, "", "haloColor");
                addValue(builder, style, "", "backgroundColor");
                addValue(builder, style, "", "textAttribute");
                addValue(builder, style, "", "font");
                addMappedValues(builder, style, "", "fontKey", "", "Font", "'");

                addNumericValue(builder, style, "", "priority");

                addValue(builder, style, "", "case");
                addValue(builder, style, "", "subPriorityAttribute");
                addValue(builder, style, "", "subPrioritySort");

                // getValue with a default of false, written only when rotate is present.
                if (style.hasValue("rotate")) builder.putBoolean("", style.getValue("rotate", false));

                addNumericValue(builder, style, "", "breakLineAt");
                break;
        }

        return type;
    }

    /**
     * Writes the key attribute named by from, then builds an object from every child named
     * pattern, mapping each child's key to its value wrapped in quote. The value text is inserted
     * as given, so a quote of "'" yields string values and an empty quote yields bare expressions.
     */
    private void addMappedValues(@NonNull JsonBuilder builder, @NonNull ConfigNode style, @NonNull String type, @NonNull String from, @NonNull String to, @NonNull String pattern, @NonNull String quote) throws ConfigException2 {
        if (style.hasValue(from)) {
            builder.putQuotedString(type, style.getValue(from));
            JsonBuilder dashesBuilder = new JsonBuilder(writer);

            for (ConfigNode d : style.getSubNodes(pattern)) {
                String key = d.getValue("key");
                // Quote the key unless it matches the pattern
                if (!key.matches("")) {
                    key = "'" + StringEscapeUtils.escapeEcmaScript(key) + "'";
                }
                dashesBuilder.putAutoTyped(key, quote + d.getValue("value") + quote);

            }

            builder.putString(to, dashesBuilder.toJson());
        }
    }

    /**
     * Writes nothing when the key is absent; a present but non-numeric value throws
     * NumberFormatException.
     */
    private static void addNumericValue(@NonNull JsonBuilder builder, @NonNull ConfigNode style, @NonNull String type, @NonNull String key) throws ConfigException2 {
        if (style.hasValue(key)) {
            builder.putNumber(type, Double.parseDouble(style.getValue(key)));
        }
    }

    /**
     * Copies the attribute as a quoted string only when it is present, so absent options are left
     * out of the JSON.
     */
    private static void addValue(@NonNull JsonBuilder builder, @NonNull ConfigNode xml, @NonNull String type, @NonNull String key) throws ConfigException2  {
        if (xml.hasValue(key)) {
            builder.putQuotedString(type, xml.getValue(key));
        }
    }

    /**
     * Reads a space-separated string of doubles into JS array declaration syntax
     * @param v1 The space-separated string
     * @return The array, formatted like "[123,.5,..]"
     */
    private static @NonNull String toNumericArray(@NonNull String v1) {
        // Empty tokens from repeated spaces are left as they are, so "1  2" yields "[1,,2]"; any
        // other token that does not parse as a double throws.
        String[] splits = v1.split(" ");
        for (int j = 0; j < splits.length; ++j) {
            if (!splits[j].isEmpty()) {
                splits[j] = JsCodeBuilder.toJsNumber(Double.parseDouble(splits[j]));
            }
        }

        return "[" + StringUtils.join(splits, ",") + "]";
    }

    /**
     * Renders the layer code with the dataset reference filled in and aliases resolved
     */
    @Override
    public final @NonNull String render() {
        // The dataset's getValue2 is read at render time, so the reference reflects the dataset's
        // state after every layer and member has counted its uses.
        String newCode = this.code.replace("", dataset.getValue2());

        return writer.resolveAliases(newCode);
    }
}
