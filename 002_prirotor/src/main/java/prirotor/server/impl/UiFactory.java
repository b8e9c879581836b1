/*
 * Offers static helpers for building Vaadin views: spaced layouts, heading labels styled h1 or h2,
 * tree expansion on click, and a base handler that turns the Enter key into a submit call.
 */
package prirotor.server.impl;

import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public final class UiFactory extends Window
{
	/**
	 * Every action it handles, whatever its source, calls onSubmit; the only action it offers is
	 * the shared Enter shortcut.
	 */
	public static abstract class SubmitActionHandler implements Action.Handler
	{
		private final static ShortcutAction submitShortcut = new ShortcutAction("Submit", ShortcutAction.KeyCode.ENTER, null);

		@Override
		public void handleAction(Action action, Object sender, Object rxTarget)
		{
			onSubmit();
		}

		@Override
		public Action[] getActions(Object sender, Object target)
		{
			return new Action[] { submitShortcut };
		}
		
		protected abstract void onSubmit();
	}

	public static HorizontalLayout horizontalLayout(final Component... components)
	{
		final HorizontalLayout layout = new HorizontalLayout();
		addComponentsTo(layout, components);
		return layout;
	}

	public static VerticalLayout verticalLayout(final Component... components)
	{
		final VerticalLayout layout = new VerticalLayout();
		addComponentsTo(layout, components);
		return layout;
	}
	
	/**
	 * Spacing is switched on and components are added in argument order; no arguments give an
	 * empty layout.
	 */
	private static void addComponentsTo(final AbstractOrderedLayout layout, final Component... components)
	{
		layout.setSpacing(true);
		for (final Component c : components)
			layout.addComponent(c);
	}

	public static void enableExpandOnClick(final Tree tree)
	{
		// A click expands a collapsed item that has children; it never collapses an open one.
		tree.addListener(new ItemClickEvent.ItemClickListener() {
			@Override
			public void itemClick(final ItemClickEvent ev)
			{
				final Object id = ev.getItemId();
				if (tree.hasChildren(id) && !tree.isExpanded(id))
					tree.expandItem(id);
			}
		});
	}

	/**
	 * heading1Label and heading2Label differ only in the style name they add.
	 */
	public static Label heading1Label(final String text)
	{
		final Label label = new Label(text);
		label.addStyleName("h1");
		return label;
	}

	public static Label heading2Label(final String text)
	{
		final Label label = new Label(text);
		label.addStyleName("h2");
		return label;
	}
}
