/*
 * Modal two-list dialog for choosing a set of service names. Available names come from the given
 * services plus version-shortened forms, shown through a FilteredServiceContainer that hides any
 * name an allowed entry dependsOn and refilters whenever the allowed list's items change. The
 * arrow buttons move the multi-selection between the lists; Done passes every allowed item to the
 * listener and closes, Cancel closes without calling it.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;

public final class ServiceSelectionWindow extends Window
{
    /**
     * Its items, not its selection, make up the result; its container also drives refiltering of
     * availableList.
     */
    private final ListSelect allowedList;
    private final ListSelect availableList;
    private final ServiceSelectionListener listener;

    public ServiceSelectionWindow(@NonNull final String windowCaption, @NonNull final ServiceMap serviceMap, @NonNull final Set<@NonNull String> allowed, @NonNull final Set<@NonNull String> services, final ServiceSelectionListener listener)
    {
        super(windowCaption);

        this.setModal(true);
        this.center();
        this.setWidth("70%");

        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        this.listener = listener;

        allowedList = new ListSelect("Allowed Services");
        allowedList.setWidth("100%");
        allowedList.setRows(20);
        allowedList.setImmediate(true);
        allowedList.setNullSelectionAllowed(false);
        allowedList.setMultiSelect(true);

        availableList = new ListSelect("Available Services");
        availableList.setWidth("100%");
        availableList.setRows(20);
        availableList.setImmediate(true);
        availableList.setNullSelectionAllowed(false);
        availableList.setMultiSelect(true);

        // Initial allowed names are inserted sorted so the list shows them alphabetically.
        final List<String> sorted = new ArrayList<>(allowed);
        Collections.sort(sorted);

        // Starts as a copy of services; the loop below extends it.
        final Set<String> versioned = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        versioned.addAll(services);

        // populate versioned with versions without patch versions, and versions without any version.
        for (final String service : services)
        {
            // Only names ArtifactUtil recognises as versioned add extra entries; each adds up to
            // two, and the set drops any that already exist.
            if (ArtifactUtil.isVersion(service))
            {
                final String v = service;
                versioned.add(ArtifactUtil.shortenVersion(v));
                versioned.add(ArtifactUtil.stripVersion(v));
            }
        }

        for (final String service : sorted)
            allowedList.addItem(service);

        // TreeSet sorts the names for display. The cast relies on the ListSelect keeping its
        // default IndexedContainer, which is what FilteredServiceContainer listens to.
        availableList.setContainerDataSource(new FilteredServiceContainer(new TreeSet<String>(versioned),
                                                                          (IndexedContainer)allowedList.getContainerDataSource(),
                                                                          new Container.Filter() {

            @Override
            public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException
            {
                // An available name is hidden as soon as any allowed name depends on it; with no
                // allowed names, every name passes.
                for (final Object allowed : allowedList.getContainerDataSource().getItemIds())
                {
                    if (serviceMap.dependsOn((String)allowed, (String)itemId))
                        return false;
                }
                return true;
            }

            @Override
            public boolean appliesToProperty(final Object propertyId)
            {
                // Reports the filter as relevant to every property.
                return true;
            }

        }));

        final ServiceSelectionWindow window = this;
        // Created once per window; Done fills it from allowedList just before handing it to the
        // listener.
        final Set<String> selected = new HashSet<>();

        final Button donebtn = new Button("Done");
        donebtn.addStyleName("default");
        donebtn.addListener(new ClickListener()
        {
            @Override
            public void buttonClick(final ClickEvent event)
            {
                for (final Object item : allowedList.getItemIds())
                {
                    if (item instanceof String)
                        selected.add((String)item);
                }

                listener.onDialogResult(selected);
                // getParent can be null if the window is not attached; the removal is then
                // skipped.
                final Window parent = window.getParent();
                if (parent != null)
                    parent.removeWindow(window);
            }
        });

        final Button cancelbtn = new Button("Cancel");
        cancelbtn.addListener(new ClickListener()
        {
            @Override
            public void buttonClick(final ClickEvent event)
            {
                final Window parent = window.getParent();
                if (parent != null)
                    parent.removeWindow(window);
            }
        });

        // Enter triggers Done and Escape triggers Cancel.
        donebtn.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        cancelbtn.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);

        final HorizontalLayout okButtonLayout = UiFactory.horizontalLayout(donebtn, cancelbtn);

        final ServiceSelectionWindow self = this;
        final Button addbtn = new Button("-->");
        addbtn.addListener(new Button.ClickListener()
        {
            @Override
            public void buttonClick(final ClickEvent event)
            {
                // In multi-select mode the value is a Set of the selected ids; the check skips any
                // other value. Adding an id already in allowedList leaves it unchanged, and each
                // new item triggers a refilter that can hide names in availableList.
                if (self.availableList.getValue() instanceof Set)
                {
                    @SuppressWarnings("unchecked")
                    final Set<String> clicked = (Set<String>) self.availableList.getValue();
                    for (final String item : clicked)
                    {
                        self.allowedList.addItem(item);
                    }
                }
            }
        });

        final Button removebtn = new Button("<--");
        removebtn.addListener(new Button.ClickListener()
        {
            @Override
            public void buttonClick(final ClickEvent event)
            {
                // Removing allowed items triggers refiltering too, so names they depended on can
                // reappear in availableList.
                if (self.allowedList.getValue() instanceof Set)
                {
                    @SuppressWarnings("unchecked")
                    final Set<String> clicked = (Set<String>) self.allowedList.getValue();
                    for (final String item : clicked)
                    {
                        self.allowedList.removeItem(item);
                    }
                }
            }
        });

        final VerticalLayout btnLayout = new VerticalLayout();
        btnLayout.setWidth("50px");
        btnLayout.addComponent(addbtn);
        btnLayout.addComponent(removebtn);

        final HorizontalLayout hlay = new HorizontalLayout();
        hlay.setSizeFull();

        hlay.addComponent(availableList);
        hlay.addComponent(btnLayout);
        hlay.addComponent(allowedList);
        hlay.setComponentAlignment(btnLayout, Alignment.MIDDLE_CENTER);
        // Both lists share the spare width equally; the button column keeps its 50px.
        hlay.setExpandRatio(availableList, 1.0f);
        hlay.setExpandRatio(btnLayout, 0.0f);
        hlay.setExpandRatio(allowedList, 1.0f);

        layout.addComponent(hlay);
        layout.addComponent(okButtonLayout);
        layout.setComponentAlignment(okButtonLayout, Alignment.MIDDLE_RIGHT);

        addComponent(layout);
    }

    public static interface ServiceSelectionListener
    {
        void onDialogResult(@NonNull final Set<@NonNull String> services);
    }

    // Re-applies the filter whenever the item set of the given container changes.
    static final class FilteredServiceContainer extends IndexedContainer
    {
        /**
         * The intersection cast makes the lambda Serializable; filterAll then re-runs the filter
         * over all elements each time the children container's item set changes.
         */
        FilteredServiceContainer(@NonNull final Collection<String> elements, @NonNull final IndexedContainer children, final Container.@NonNull Filter filter)
        {
            super(elements);
            children.addListener(((Container.ItemSetChangeListener & Serializable)(event -> filterAll())));

            // The filter is attached after the listener is registered; it decides which of the
            // elements are visible.
            addContainerFilter(filter);
        }
    }
}
