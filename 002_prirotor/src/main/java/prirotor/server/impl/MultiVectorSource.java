/*
 * Combines several already declared datasets into one multi-level dataset in the generated script.
 * The constructor registers this source under its configured name and emits a statement that
 * creates the combined dataset sized by the sum of the members' level counts. It then emits one
 * addDataSource call per member with consecutive level ranges. Member references are filled in at
 * render time through DataSourceCall. The source counts as a dataset itself: layers may use it,
 * and setName passes a class name on to every member.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class MultiVectorSource extends Attribute {

    private final ArrayList<Attribute> members = new ArrayList<>();
    private final ArrayList<Renderable> fragments = new ArrayList<>();

    /**
     * Fragment that fills in its member dataset's reference only when rendered, so the member's
     * final reference is used.
     */
    static final class DataSourceCall extends StaticCodeFragment {
        private final Attribute dataset;

        DataSourceCall(@NonNull String code, @NonNull Attribute dataset) {
            super(code);
            this.dataset = dataset;
        }

        @Override
        public final @NonNull String render() {
            return super.render().replace("", dataset.getValue2());
        }
    }

    public MultiVectorSource(@NonNull XmlConfig xml, @NonNull JsCodeBuilder generator) throws LocatedConfigException {
        super(generator);

        ConfigNode[] members;
        try {
            members = xml.getSubNodes("Member");
            // registerDataset rejects a duplicate name and returns a new identifier, which becomes
            // this source's variable name.
            this.name = generator.registerDataset(this, xml.getValue("name"));
        } catch (Exception e) {
            throw new LocatedConfigException(xml, e.getMessage());
        }

        // Members without nLevels count as one level; for members with 3 and 2 levels the total is
        // 5.
        int totalLevels = 0;
        for (ConfigNode tmpMember : members) {
            totalLevels += tmpMember.getValue("nLevels", 1);
        }

        // Add the multiDataset as the first instruction to the script
        fragments.add(new StaticCodeFragment(name + "=new "+generator.registerName(generator.namespace + ".MultiDataset")+"(" + generator.tileUrl + "," + totalLevels + ");"));

        int startLevelOffset = 0;
        for (ConfigNode member : members) {
            try {
                String ahsDatasetName = member.getValue("dataset");
                Attribute ahsDataset = generator.getDataset(ahsDatasetName);
                if (ahsDataset == null) {
                    // This error is caught below and rewrapped with the MultiVectorDataset
                    // element's location and the same message.
                    throw new LocatedConfigException(member, "Dataset '" + ahsDatasetName + "' is not configured");
                }
                // The member is used once more, which feeds the count that buildVarDeclaration
                // checks.
                ahsDataset.increment();

                int nLevels = member.getValue("nLevels", 1);

                // Remember the dataset
                this.members.add(ahsDataset);

                // Also increment ourself, so our instance is gonna be assigned to a new variable
                this.increment();

                // Add a call to addDataSource method, with the given level configuration
                fragments.add(new DataSourceCall(name + "[" + generator.quoteString("addDataSource") + "](" + startLevelOffset + "," + nLevels + "", ahsDataset));

                // Offsets accumulate, so members with 3 and 2 levels start at 0 and 3.
                startLevelOffset += nLevels;

            } catch (Exception e) {
                throw new LocatedConfigException(xml, e.getMessage());
            }
        }
    }

    @Override
    public @NonNull final String getValue2() {
        return this.name;
    }

    @Override
    public final void setName(@NonNull String value) {
        for (Attribute attr : members) {
            attr.setName(value);
        }
    }

    /**
     * Renders all fragments, with aliases resolved
     */
    @Override
    public @NonNull final String render() {
        String ret = "";
        for (Renderable gen : this.fragments) {
            ret += gen.render();
        }

        // Fragments are concatenated in order, creation statement first, and aliases are resolved
        // once on the joined text.
        return encoder.resolveAliases(ret);
    }
}
