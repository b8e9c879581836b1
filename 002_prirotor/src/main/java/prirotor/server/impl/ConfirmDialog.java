/*
 * A modal OK/Cancel window that wraps a message or an input component and reports the user's
 * choice through a Callback. The OK handler first validates the content when it is a field. It
 * then calls confirm and closes the window only if confirm returns normally. Cancel calls cancel
 * and always closes the window. Closing removes the window from its parent window, so the dialog
 * must have been added to one for dismissal to have any effect.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

@SuppressWarnings( "null" )
public class ConfirmDialog extends Window
{
    /**
     * Receives the user's decision. One method runs per button click. An exception thrown by
     * confirm keeps the dialog open and is shown to the user as an error.
     */
    public interface Callback
    {
        void confirm() throws Exception;

        void cancel();
    }

    /**
     * creates a modal confirm dialog showing the given message
     */
    public ConfirmDialog( @NonNull final String title, @NonNull final String message, @NonNull final String okCaption, @NonNull final String cancelCaption,
            @NonNull final Callback callback )
    {
        // The message is rendered as XHTML, so markup in it is interpreted rather than shown as
        // literal text.
        this( title, new Label( message, Label.CONTENT_XHTML ), okCaption, cancelCaption, callback );
    }

    /**
     * Builds only the modal frame and the button row, which is kept in buttonBar. This constructor
     * sets neither callback nor content and adds nothing to the window.
     */
    public ConfirmDialog( @NonNull final String title, @NonNull final String okCaption, @NonNull final String cancelCaption )
    {
        super( title );
        setModal( true );
        setResizable( false );
        setWidth( "300px" );

        this.buttonBar = createButtons( okCaption, cancelCaption );
    }

    public ConfirmDialog( @NonNull final String title, @NonNull final AbstractComponent content, @NonNull final String okCaption, @NonNull final String cancelCaption,
            @NonNull final Callback callback )
    {
        super( title );

        this.callback = callback;
        this.content = content;

        // Focus is requested on the content only when it is an input field, so a plain label gets
        // no focus.
        if ( this.content instanceof AbstractField )
        {
            ( (AbstractField)this.content ).focus();
        }

        final VerticalLayout mainLayout = UiFactory.verticalLayout( content );
        mainLayout.setSizeFull();
        // The button row sits below the content, right-aligned, inside a full-size vertical
        // layout.
        final HorizontalLayout buttonLayout = createButtons( okCaption, cancelCaption );
        mainLayout.addComponent( buttonLayout );
        mainLayout.setComponentAlignment( buttonLayout, Alignment.MIDDLE_RIGHT );
        addComponent( mainLayout );

        setModal( true );
        setResizable( false );
        setWidth( "300px" );
    }

    @SuppressWarnings( "serial" )
    @NonNull
    private HorizontalLayout createButtons( @NonNull final String okCaption, @NonNull final String cancelCaption )
    {
        this.okButton = new Button( okCaption, new Button.ClickListener()
        {
            @Override
            public void buttonClick( final Button.ClickEvent event )
            {
                // If the content is a field whose value fails validation, the handler stops here.
                // Confirm is never called and the dialog stays open.
                if ( ConfirmDialog.this.content != null && ConfirmDialog.this.content instanceof AbstractField )
                {
                    try
                    {
                        ( (AbstractField)ConfirmDialog.this.content ).validate();
                    }
                    catch ( final Validator.InvalidValueException error )
                    {
                        // normal way to indicate that there was an input error, so we can safely return.
                        return;
                    }
                }

                //we trap the exception and do not close
                try
                {
                    // Dismissal runs only after confirm returns without throwing; any exception
                    // skips it and the window stays up.
                    ConfirmDialog.this.callback.confirm();
                    dismiss();
                }
                catch ( final Exception ex )
                {
                    // The error text is shown as a window notification. When there is content, it
                    // is also attached to the content as a component error.
                    ConfirmDialog.this.showNotification( "Error<br/>", ex.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE );
                    if ( ConfirmDialog.this.content != null )
                    {
                        ConfirmDialog.this.content.setComponentError( new UserError( ex.getMessage() ) );
                    }
                }
            }
        } );
        this.okButton.addStyleName( "default" );
        this.cancelButton = new Button( cancelCaption, new Button.ClickListener()
        {
            @Override
            public void buttonClick( final Button.ClickEvent event )
            {
                // Cancel does no validation and always closes the dialog after notifying the
                // callback.
                ConfirmDialog.this.callback.cancel();
                dismiss();
            }
        } );

        // Enter triggers OK and Escape triggers Cancel.
        this.okButton.setClickShortcut( ShortcutAction.KeyCode.ENTER );
        this.cancelButton.setClickShortcut( ShortcutAction.KeyCode.ESCAPE );

        return UiFactory.horizontalLayout( this.okButton, this.cancelButton );
    }

    private void dismiss()
    {
        // A dialog that is not attached to a parent window is left as it is.
        final Window parent = getParent();
        if ( parent != null )
        {
            parent.removeWindow( this );
        }
    }

    protected Callback callback;
    protected Button okButton;
    private Button cancelButton;
    protected HorizontalLayout buttonBar;
    private AbstractComponent content;

} // end class
