/*
 * Persists one diagnostics-page checkbox toggle. It writes the checkbox's Boolean value into the
 * settings taken from the owning window's cursor, for the site name given at construction, and
 * then closes the cursor. A WrappedServerException from close is logged as a save failure and not
 * rethrown.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;

final class DiagnosticsPageCheckBoxListener
        implements Property.ValueChangeListener {

    @Override
    public final void valueChange(Property.ValueChangeEvent valuechangeevent) {
        boolean flag = ((Boolean) checkBox.getValue()).booleanValue();
        DiagnosticsPagesSettings settings = owner.settingsHolder.next();
        settings.setEnabled(aSiteName, flag);
        try {
            owner.settingsHolder.close();
        } catch (WrappedServerException e) {
            DiagnosticsPagesWindow.logger.error("Failed to save DiagnosticsPages.", e);
        }
    }

    DiagnosticsPageCheckBoxListener(DiagnosticsPagesWindow window, CheckBox checkBox, String aSiteName) {
        owner    = window;
        this.checkBox  = checkBox;
        this.aSiteName = aSiteName;
    }

    private DiagnosticsPagesWindow owner;
    private CheckBox checkBox;
    private String aSiteName;
}
