/*
 * Builds the Access Module status page as a column of Vaadin components: headings, an information
 * list, an optional Force Synchronization button, and two XHTML bullet lists. buildContent drives
 * the page and calls the two static helpers, each of which reads the module's access manager and
 * returns a `<ul>` string that buildContent wraps in a Label.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;

/* ..............................................................................
 * Content panel for displaying Access Module status information.
 */

public final class AccessModuleStatusPanel 
extends ContentPanel
{

	public AccessModuleStatusPanel( AccessModule module )
	{
		// The title given here matches the first heading that buildContent writes.
		super( module, "module_status", "Access Module Status" );
	}

	private static String serviceTypesHtml( 
		@NonNull final AccessModule module 
	)
	{
		final StringBuilder html = new StringBuilder();
		html.append( "<ul>" );
		final AccessManager manager = module.accessManager;
		// The TreeSet drops duplicate type names, so a type published twice is listed once, and
		// the list is then sorted alphabetically.
		final ArrayList<String> publishedTypes = new ArrayList<>( 
			new TreeSet<>( manager.publishedTypes )
		);
		Collections.sort( publishedTypes );
		for( final String type: publishedTypes )
		{
			html.append( "<li>" ).append( type ).append( "</li>" );
		}
		html.append( "</ul>" );
		return html.toString();
	}
	
	private static String publishedServicesHtml( 
		@NonNull final AccessModule module 
	)
	{
		final StringBuilder html = new StringBuilder();
		html.append( "<ul>" );
		final ArrayList<String> keys = new ArrayList<String>( module.accessManager.getServices().keySet() );
		Collections.sort( keys );
		for( final String key: keys )
		{
			// Only entries that are FixedService instances are listed, in sorted key order; an
			// empty service map yields an empty `<ul></ul>`.
			if( module.accessManager.getServices().get( key ) instanceof FixedService )
			{
				html.append( "<li>" ).append( key ).append( "</li>" );
			}
		}
		html.append( "</ul>" );
		return html.toString();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void buildContent( 
		@NonNull final AbstractServerModule pgModule, 
		@NonNull final VerticalLayout layout 
	)
	{
		// The cast assumes the caller passes an AccessModule; any other module type throws
		// ClassCastException.
		final AccessModule module = (AccessModule) pgModule;
		
		com.vaadin.ui.Button btn;

		layout.addComponent( UiFactory.heading1Label( "Access Module Status" ) );

		layout.addComponent( UiFactory.heading2Label( "Information" ) );
		final StringBuilder html = new StringBuilder();
		
		html.append( "<ul>" );
		html.append( "<li>Module Version: " ).append( 
			AccessModule.getModuleTypes() 
		).append( "</li>" );
		AccessSyncTimer remote;
		// The "Slave to" line appears only when a remote sync service is set; otherwise the list
		// holds just the version entry.
		if( (remote = module.remoteService) != null )
		{
			html.append( "<li>Slave to: " ).append( module.remoteService.baseUrl ).append( "</li>" );
		}
		html.append( "</ul>" );
		layout.addComponent( new com.vaadin.ui.Label( html.toString(),
			com.vaadin.ui.Label.CONTENT_XHTML ) );

		if( module.hasRemoteService() )
		{
			btn = new com.vaadin.ui.Button( "Force Synchronization" );
			btn.addListener( new Button.ClickListener()
			{
				@Override
				public void buttonClick( 
					final com.vaadin.ui.Button.ClickEvent event 
				)
				{
					final AccessModule am3;
					// The remote service is read again at click time, so the button does nothing
					// if the module no longer has a remote service.
					if( (am3 = module).remoteService != null )
					{
						am3.remoteService.syncAll();
					}					
				}
			});
			layout.addComponent( btn );
		}

		layout.addComponent( UiFactory.heading2Label( "Published Service Types" ) );
		layout.addComponent( new com.vaadin.ui.Label( serviceTypesHtml( module ), 
			com.vaadin.ui.Label.CONTENT_XHTML ) );
	
		layout.addComponent( UiFactory.heading2Label( "Published Services" ) );
		layout.addComponent( new com.vaadin.ui.Label( publishedServicesHtml( module ), 
			com.vaadin.ui.Label.CONTENT_XHTML ) );		
	}
}
