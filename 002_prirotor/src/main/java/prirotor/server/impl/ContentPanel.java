/*
 * A window whose content the subclass builds for one item into a single full-size vertical layout,
 * first in the constructor and again from scratch whenever onInit runs.
 */
package prirotor.server.impl;

import com.vaadin.ui.VerticalLayout;

import org.eclipse.jdt.annotation.NonNull;

public abstract class ContentPanel<T extends AbstractServerModule> extends BaseWindow {

	private final T item;
	private final VerticalLayout layout;

	public ContentPanel(@NonNull T pItem, @NonNull String pName, @NonNull String pCaption) {
		super(pCaption);

		item = pItem;

		layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setSizeFull();
		addComponent(layout);

		setName(pName);

		buildContent(item, layout);

		attachView(item);
	}

	protected abstract void buildContent(@NonNull T pState, @NonNull VerticalLayout pLayout);

	/**
	 * Clearing first keeps the rebuild from duplicating components.
	 */
	@Override
	public void onInit() {
		layout.removeAllComponents();

		buildContent(item, layout);
	}
}
