/*
 * Shows the signed-in user's contact list as an implicit LCDUI List whose rows mirror a
 * SortedItemModel of buddies (Buddy) and group headers (Buddy2), and it is the point where menu
 * commands and session service callbacks are handled. The constructor registers the screen with
 * the ServiceManager and as the model's listener, draws the rows with refreshList, then asks the
 * message and property services for pending messages and statuses. Model callbacks such as
 * itemInserted, itemRemoved and groupChanged patch single rows. commandAction pushes forms,
 * dialogs and conversations onto BaseForm's screen stack. The flags logoutRequested,
 * sessionExpired and connectionLost decide whether a logout, an error or a lost link exits the
 * application, returns to the LogonScreen or retries the connection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * One class implements all of these listener interfaces. The dialogs it builds (delete
 * confirmation, switch user, incoming call) call setCommandListener(this), so their buttons also
 * arrive in commandAction.
 */
public final class BuddyListScreen extends List implements CommandListener, SessionListener, Message, ContactListListener, MessageListener2, ConnectionListener, BuddyListListener, ContactListener {

    /**
     * Set by Exit. While true, onLoggedOut and logError exit the application rather than return to
     * the logon screen. onSessionExpired, onResumeFailed and the give-up path of onConnectionLost
     * clear it first, so those paths never exit the application.
     */
    private boolean logoutRequested = false ;
    /**
     * Set by Logout, by Yes in the switch-user dialog, by onSessionExpired and by onResumeFailed.
     * When it is true and logoutRequested is false, onLoggedOut and logError call
     * returnToMainScreen.
     */
    private boolean sessionExpired  = false ;
    /**
     * Set on the first onConnectionLost and cleared by onResumeSucceeded. While it is set, Exit
     * leaves at once and Logout runs onLoggedOut before it sends the logout request, so neither
     * waits for a server reply.
     */
    private boolean connectionLost ;
    
    /**
     * Counts the retries made after the first break. It is reset to 0 only when connectionLost
     * changes from false to true.
     */
    private int reconnectAttempts ;
    /**
     * Row i of this List shows sortedAt(i) of this model. Every command that reads
     * getSelectedIndex depends on that mapping. onBuddyList replaces the whole model.
     */
    private SortedItemModel buddyListModel ;
    /**
     * Vector of Network objects, shared with AddBuddyForm and AccountListForm. onAccountUpdated
     * and onAccountsUpdated change the enabled flags of its elements in place, and onRegistered
     * changes secure and prefix.
     */
    private Vector networks ;
    /**
     * Only one delete confirmation is tracked at a time. It stores no buddy: Delete acts on
     * whatever row is selected in this list when it is pressed.
     */
    private BaseForm deleteDialog ;
    /**
     * Built by the Switch WebM User command. Yes and No both close it with goBack and set it to
     * null.
     */
    private BaseForm switchUserDialog ;

    /**
     * Static and taken from BaseForm.serviceManager in the constructor. Every service is looked up
     * from it by a fully qualified class-name string and cast to the interface the caller needs.
     */
    private static ServiceManager serviceLocator ;

    /**
     * Network name given by onIncomingCall. Accept and Reject pass it to answerCall and then clear
     * it. Only one value is held, so a second incoming call replaces the first.
     */
    private String  pendingCallNetwork ;
    
    /**
     * The commands are static and shared by all instances. In MIDP the last constructor argument
     * is a priority, and lower values are placed more prominently in the menu.
     */
    private static Command logoutCommand         = new Command( "Logout",                       Command.SCREEN,  5 ) ;
    private static Command exitCommand           = new Command( "Exit",                         Command.EXIT,    1 ) ;
    private static Command addBuddyCommand       = new Command( "Add buddy",                    Command.SCREEN,  3 ) ;
    private static Command deleteBuddyCommand    = new Command( "Delete buddy",                 Command.SCREEN,  3 ) ;
    private static Command messageCommand        = new Command( "Message",                      Command.SCREEN,  2 ) ;
    private static Command imNetworksCommand     = new Command( "IM Networks",                  Command.SCREEN,  4 ) ;
    private static Command openLastMessageCommand= new Command( "Open Last Message",            Command.SCREEN,  1 ) ;
    private static Command hideOfflineCommand    = new Command( "Hide Offline",                 Command.SCREEN,  5 ) ;
    private static Command showOfflineCommand    = new Command( "Show Offline",                 Command.SCREEN,  5 ) ;
    private static Command collapseExpandCommand = new Command( "Collapse/Expand group",        Command.SCREEN,  5 ) ;
    private static Command cancelCommand         = new Command( "Cancel",                       Command.CANCEL,  1 ) ;
    private static Command confirmDeleteCommand  = new Command( "Delete",                       Command.OK,      1 ) ;
    private static Command subscribeCommand      = new Command( "Subscribe",                    Command.SCREEN,  6 ) ;
    private static Command accountInfoCommand    = new Command( "Account Info",                 Command.SCREEN,  7 ) ;
    private static Command switchUserCommand     = new Command( "Switch WebM User",             Command.SCREEN,  8 ) ;
    private static Command activateCommand       = new Command( "Activate",                     Command.SCREEN,  9 ) ;
    /**
     * Yes and No are attached only to the switch-user dialog.
     */
    private static Command yesCommand            = new Command( "Yes",                          Command.SCREEN,  2 ) ;
    private static Command noCommand             = new Command( "No",                           Command.SCREEN,  1 ) ;
    private static Command callCommand           = new Command( "Call",                         Command.SCREEN,  2 ) ;
    private static Command conferenceCommand     = new Command( "Conference",                   Command.SCREEN,  2 ) ;
    private static Command skypeConferenceCommand= new Command( "Skype Conference\u2026",       Command.SCREEN,  2 ) ;
    private static Command conferenceSettingsCommand = new Command( "Conference Settings",      Command.SCREEN,  7 ) ;
    private static Command minimizeCommand       = new Command( "Minimize",                     Command.BACK,    8 ) ;
   

    
    /**
     * Accept and Reject are attached only to the incoming-call dialog built in onIncomingCall.
     */
    private static Command acceptCommand         = new Command( "Accept",                  Command.OK,    1 ) ;
    private static Command rejectCommand         = new Command( "Reject",                  Command.OK,    1) ;

    
//----------------------------------------------------------------
    
    public BuddyListScreen( SortedItemModel buddyListModel, Vector networks ){

          // The list title is taken from BaseForm.loginStatus, the same value onResumeSucceeded
          // restores as the title.
          super( BaseForm.loginStatus, Choice.IMPLICIT ) ;
          // TEXT_WRAP_OFF keeps each row to a single line, so long labels are cut off instead of
          // growing the row.
          setFitPolicy(Choice.TEXT_WRAP_OFF);

          // The static locator is set before any service call below uses it.
          serviceLocator = BaseForm.serviceManager ;
          // Makes this screen the services' listener. returnToMainScreen makes the same call for
          // the LogonScreen, and onLoggedOut and onLoggedInElsewhere undo it with
          // unregisterListener(this).
          serviceLocator.notifyListeners(this) ;

          sessionExpired = false ;
          logoutRequested = false ;

          this.buddyListModel = buddyListModel ;
          // From here on, the model's change callbacks (itemInserted, itemRemoved, groupChanged,
          // refreshAll) reach this screen.
          this.buddyListModel.listener = this ;
          this.networks = networks ;

          // The List starts empty, so refreshList appends one row per model entry, or the "  Empty
          // BuddyList" placeholder when the model is empty.
          refreshList() ;
          
          // Services are fetched from the locator by class-name key. Here the message service is
          // asked for waiting messages, which arrive later in onMessageListReceived.
          MessageService messageService = (MessageService) serviceLocator.getService( "com.wm.wim.j2me.io.service.MessageService" ) ;

          messageService.fetchMessages() ;
          ServerApi propertyService = (ServerApi) serviceLocator.getService( "com.wm.wim.j2me.io.service.PropertyService" ) ;
          // A null target requests online status for all buddies. The second request is for the id
          // held in Settings.userId.
          propertyService.getProperties( null, "online-status" ) ;
          propertyService.getProperties( Settings.getInstance().userId, null ) ;
          setCommandListener( this ) ;

          // The menu is attached last, after the command listener is set.
          addCommands();
    }


    /**
     * Builds the menu from the current state. Open Last Message appears only when the model has
     * queued messages. Show Offline or Hide Offline is chosen by Settings.hideOffline. Switch WebM
     * User appears only in anonymous mode. Activate appears only while codeSetActive is false.
     * Skype Conference appears only when Settings.initialized is false. Under MIDP, adding a
     * command that is already present has no effect.
     */
    private void addCommands() {
        
        this.addCommand( logoutCommand );
        this.addCommand( exitCommand );
        this.addCommand( accountInfoCommand );
        this.addCommand( addBuddyCommand );
        this.addCommand( deleteBuddyCommand );
        this.addCommand( messageCommand );
        this.addCommand( imNetworksCommand );

        if( buddyListModel.hasQueued() )
            this.addCommand( openLastMessageCommand );

        if( Settings.getInstance().hideOffline )
            this.addCommand( showOfflineCommand );
        else
            this.addCommand( hideOfflineCommand );    
        
        this.addCommand( collapseExpandCommand );
        this.addCommand( subscribeCommand );
        
        if (Settings.getInstance().anonymousMode)
            this.addCommand( switchUserCommand );

        if( !ExpirationManager.getInstance().codeSetActive )
            this.addCommand( activateCommand );
        
        this.addCommand( callCommand );
        this.addCommand( conferenceCommand );

        if( !Settings.initialized )
            this.addCommand( skypeConferenceCommand );

        this.addCommand( conferenceSettingsCommand );
        this.addCommand( minimizeCommand );
    }

     
     /**
      * Removes every command that addCommands may have added, so the following addCommands
      * reflects conditions that changed. subscribeCommand is not removed here, so it stays
      * attached across refreshes. Removing an absent command is a no-op in MIDP.
      */
     private void removeCommands(){

         this.removeCommand( logoutCommand );
         this.removeCommand( exitCommand );
         this.removeCommand( accountInfoCommand );
         this.removeCommand( addBuddyCommand );
         this.removeCommand( deleteBuddyCommand );
         this.removeCommand( messageCommand );
         this.removeCommand( imNetworksCommand );
         this.removeCommand( openLastMessageCommand );
         this.removeCommand( showOfflineCommand );
         this.removeCommand( hideOfflineCommand );
         this.removeCommand( collapseExpandCommand );
         this.removeCommand( switchUserCommand );
         this.removeCommand( activateCommand );        
         this.removeCommand( callCommand );
         this.removeCommand( conferenceCommand );
         this.removeCommand( skypeConferenceCommand );
         this.removeCommand( conferenceSettingsCommand );
         this.removeCommand( minimizeCommand );
     }

     /**
      * Called after reading a queued message, opening a conversation or starting activation. Each
      * of these can change which conditional commands apply.
      */
     public final void refreshCommands(){

         removeCommands();
         addCommands();
     }

//----------------------------------------------------------------

    public final void commandAction( Command c, Displayable d ){

        // Dispatches on c by comparing it with the static commands. d is the Displayable the
        // command came from, which Accept and Reject cast to BaseForm to close the call dialog. A
        // row selection in an IMPLICIT List arrives as List.SELECT_COMMAND and falls to the final
        // else.
        System.out.println("Command is performed: "+c.getLabel());
        
        if( addBuddyCommand.equals( c ) ){

            if (Settings.initialized) {

            	// The 20-buddy cap applies only when Settings.initialized is set.
            	// countBuddies(-1) supplies the current count.
            	if (buddyListModel.countBuddies(-1) >= 20) {

            		BaseForm.showAlert("Alert!",
            				"The free version of the software allows you to have no more than 20 buddies in your buddy list!");
            		return ;
            	}
            }

            // If the selected row is a Buddy, the form is prefilled from it. A group row, or a
            // null result from sortedAt, opens an empty form, because instanceof is false for
            // null.
            int index = getSelectedIndex() ;
            Rankable selection ;
            if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy )
                BaseForm.pushScreen( new AddBuddyForm( buddyListModel, networks, ( Buddy )selection ) ) ;
            else
                BaseForm.pushScreen( new AddBuddyForm( buddyListModel, networks ) ) ;
        }              
        else if( deleteBuddyCommand.equals( c ) ) {

             int index = getSelectedIndex() ;
             Rankable selection ;
             if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy ) {

                 Buddy b = (Buddy)selection ;
                 
                 // Any confirmation still on screen is closed first, so deleteDialog never refers
                 // to two dialogs at once.
                 if( deleteDialog != null && deleteDialog.isShown() ) {

                     deleteDialog.goBack();
                     deleteDialog = null;
                 }

                 // The dialog title is the buddy's label, and the delete and cancel buttons report
                 // back to this screen.
                 deleteDialog = new BaseForm( b.getLabel() ) ;
                 deleteDialog.addCommand(cancelCommand) ;
                 deleteDialog.addCommand(confirmDeleteCommand);
                 deleteDialog.setCommandListener(this);

                 deleteDialog.append("Are you sure you want to delete " + selection.getLabel() + " ?");
                 BaseForm.pushScreen(deleteDialog) ;
             }    
        }             
        else if ( cancelCommand.equals( c ) ) { 

              // Cancel acts only while the delete dialog is showing. Otherwise it is ignored.
              if( deleteDialog != null && deleteDialog.isShown() ) {

                  deleteDialog.goBack();
                  deleteDialog = null;
              }
        }
        else if ( confirmDeleteCommand.equals(c) ) { 

             // Deletion runs only while the confirmation is still on screen. The selection is read
             // again from this list at this moment.
             if( deleteDialog != null && deleteDialog.isShown() ) {

                 int       index = getSelectedIndex() ;
                 Rankable  selection ;
                 
                 if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy ) {

                    // Entries in the "Not in List!" group are removed from the model directly,
                    // with no server request. Other buddies are removed through BuddyService, and
                    // onBuddyRemoved is the handler that drops a buddy from the model and
                    // unsubscribes it.
                    if(((Buddy)selection).group.equals("Not in List!"))
                        buddyListModel.removeBuddy( (Buddy) selection );
                    else {

                        BuddyService buddyService = (BuddyService)serviceLocator.getService( "com.wm.wim.j2me.io.service.BuddyService" ) ;
                        buddyService.removeBuddy( (Buddy)selection ) ;
                    }
                 }
                 
                 // The dialog is closed whether or not the selection was a buddy.
                 deleteDialog.goBack();
                 deleteDialog = null;
             }
        }             
        else if( messageCommand.equals( c ) )              {

                    // Opens a conversation for the selected buddy. updateItem then redraws its
                    // row, because the icon depends on hasUnread, and refreshCommands re-evaluates
                    // Open Last Message.
                    int index = getSelectedIndex() ;
                    Rankable selection ;
                    if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy ) {

                        Buddy buddy = (Buddy)selection ;
                        ConversationScreen scr = new ConversationScreen( buddyListModel, buddy ) ;
                        BaseForm.pushScreen( scr ) ;
                        updateItem( index ) ;
                        refreshCommands();
                    }
        }                   
        else if( exitCommand.equals( c ) )                 {

                // logoutRequested is set before the request, so onLoggedOut or logError exit the
                // application when the logout finishes or fails. With the connection already lost,
                // the application exits at once.
                logoutRequested = true;
                EventDispatcher service = (EventDispatcher) serviceLocator.getService( "com.wm.wim.j2me.io.service.LogoutService" ) ;
                service.logout();
                if( connectionLost ) {

                    BaseForm.exitApp() ;
                }
        }                   
        else if( logoutCommand.equals(c) )                 {

                // sessionExpired makes the logout end on the logon screen. If the link is down,
                // onLoggedOut runs immediately, unregistering and returning to the logon screen,
                // and the logout request is still sent afterwards.
                sessionExpired = true ;
                if( connectionLost ) {

                    onLoggedOut();
                }
                EventDispatcher service = (EventDispatcher) serviceLocator.getService( "com.wm.wim.j2me.io.service.LogoutService" ) ;
                service.logout();
        }
        else if ( imNetworksCommand.equals( c ) ) {

                  BaseForm.pushScreen( new AccountListForm( networks ) ) ;
        }

        else if ( openLastMessageCommand.equals(c) ) { 

              Buddy buddy ;
              // popQueued yields null when nothing is queued, and then nothing happens.
              if( ( buddy = buddyListModel.popQueued() ) != null ) {

                     BaseForm.pushScreen( new ConversationScreen( buddyListModel, buddy ) ) ;
                     int index ;
                     // A negative index means the buddy has no row in the sorted list, so the row
                     // update and the menu refresh are skipped.
                     if( ( index = buddyListModel.indexOfBuddy( buddy ) ) >= 0 ) {

                         updateItem( index ) ;
                         refreshCommands() ;
                     }
              }
        }

        else if( showOfflineCommand.equals( c ) )   {

                   // Swaps the menu entry to the opposite action before changing the setting
                   // below.
                   removeCommand( showOfflineCommand ) ;
                   addCommand( hideOfflineCommand );                 

                   // hideOffline true means offline buddies are hidden. addCommands then offers
                   // "Show Offline". The command swap above and this flip must stay in step.
                   Settings.getInstance().hideOffline = !Settings.getInstance().hideOffline;
                   // rebuild re-sorts the model under the new flag. The rows change through the
                   // model's callbacks to this screen.
                   buddyListModel.rebuild() ;
        }
        else if( hideOfflineCommand.equals( c ) )   {

                   removeCommand( hideOfflineCommand ) ;
                   addCommand( showOfflineCommand );                 

                   Settings.getInstance().hideOffline = !Settings.getInstance().hideOffline;
                   buddyListModel.rebuild() ;
        }
        else if( collapseExpandCommand.equals(c) )  {

                // Acts only when a group header (Buddy2) is selected. Buddy rows and null
                // selections are ignored.
                int         index = getSelectedIndex() ;
                Rankable    selection = null;
                if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy2 ) {

                     Buddy2 b2 = (Buddy2) selection ;
                     // Passes the negation of the group's current collapsed flag, so repeated
                     // invocations alternate the group's hidden state.
                     buddyListModel.setGroupHidden( b2, !b2.collapsed ) ;
                     updateItem( index ) ;
                     // Keeps the cursor on the header after the rows under it have been inserted
                     // or removed.
                     restoreSelection( index ) ;
                }
        }                         
        else if (subscribeCommand.equals(c))        {

                   // Subscribes to the online-status property of the selected buddy, as
                   // onBuddyAdded does for new buddies. Group rows are ignored.
                   int index = getSelectedIndex();
                   Rankable selection ;
                   if( ( selection = buddyListModel.sortedAt( index ) ) instanceof Buddy ) {

                       Buddy buddy = (Buddy)selection ;                   

                       Vector statuses = new Vector();
                       statuses.addElement(new ProfileField("online-status"));
                       ServerApi mgr = (ServerApi)serviceLocator.getService("com.wm.wim.j2me.io.service.PropertyService");
                       mgr.subscribe(buddy.id, statuses);
                   }
               }
               
        else if( c.equals( accountInfoCommand ) )    {

                     // Opens the account information form. It takes no selection.
                     BaseForm.pushScreen( new ContactInfoForm() ) ;
        }
        else if( c.equals ( switchUserCommand ) )    {
                     // The dialog is built only while anonymous mode is still on when the command
                     // fires.
                     if (Settings.getInstance().anonymousMode) {
                          switchUserDialog = new BaseForm();
                          switchUserDialog.addCommand(noCommand) ;
                          switchUserDialog.addCommand(yesCommand);
                          switchUserDialog.setCommandListener(this);

                          switchUserDialog.append("This operation will disable your current Webmessenger " +
                                  "account. You should only proceed if you already have a different Webmessenger " +
                                  "account and you want to use it instead from now on. Do you want to proceed?");
                          BaseForm.pushScreen(switchUserDialog) ;
                     }

        }            
        else if( c.equals( yesCommand ) )            {

                     // Leaves anonymous mode and resets the logon screen for manual entry. Its
                     // username and password fields are blanked and inserted as items 0 and 1, and
                     // its menu is rebuilt.
                     Settings.getInstance().setAnonymousMode(false);
                     
                     BaseForm.logonScreen.usernameField.setString("");
                     BaseForm.logonScreen.insert(0, BaseForm.logonScreen.usernameField);

                     BaseForm.logonScreen.passwordField.setString("");
                     BaseForm.logonScreen.insert(1, BaseForm.logonScreen.passwordField);

                     // The logon screen's main commands are replaced, and this list drops Switch
                     // WebM User because anonymous mode is now off.
                     BaseForm.logonScreen.removeMainCommands();
                     BaseForm.logonScreen.addCommands();
                     removeCommand(switchUserCommand);

                     // Stored credentials are cleared in both Settings and BaseForm. saveSettings
                     // persists the blanks.
                     Settings.getInstance().password = "" ;
                     Settings.getInstance().userName = "";
                     BaseForm.userName = "";
                     BaseForm.password = "";
                     Settings.getInstance().saveSettings();

                     // sessionExpired with logoutRequested false makes onLoggedOut, or logError on
                     // failure, return to the logon screen rather than exit.
                     sessionExpired = true ;
                     EventDispatcher service = (EventDispatcher) serviceLocator.getService( "com.wm.wim.j2me.io.service.LogoutService" ) ;
                     service.logout();

                     // The dialog is closed only after the logout request has been sent.
                     switchUserDialog.goBack();
                     switchUserDialog = null;
         }
         else if( c.equals( noCommand ) )             {
                     // switchUserDialog is non-null here, because No is attached only to that
                     // dialog and the dialog is nulled when it is dismissed.
                     switchUserDialog.goBack();
                     switchUserDialog = null;
         }          
         else if( c.equals( activateCommand ) )       {

                     // The ActivationScreen is constructed with this screen and not kept.
                     // refreshCommands then re-evaluates codeSetActive for the Activate entry.
                     new ActivationScreen(ExpirationManager.getInstance(), this);
                     refreshCommands();
         }
         else if( c.equals( callCommand ) )                {

                     int index = getSelectedIndex();
                     Rankable selection ;
                     if( ( selection = buddyListModel.sortedAt(index) ) instanceof Buddy ){

                         // Only entries whose network() is "SKYPE" start a call. The selected
                         // buddy is passed to ForeignDomainService.call under that network
                         // name.
                         if ( ( (Buddy) selection ).network().equals( "SKYPE" )                  ) {

                                  // call takes a Vector of participants. A one-to-one call passes
                                  // a single-element Vector holding the selected buddy.
                                  Vector items = new Vector() ; items.addElement( selection ) ;

                                  RegService regService = (RegService) serviceLocator.getService( "com.wm.wim.j2me.io.service.ForeignDomainService" ) ;
                                  regService.call( ( (Buddy) selection ).network(), items ) ;

                         }  
                     }
         }
         else if( c.equals(conferenceCommand) )       {

                     // The selection is passed on unchecked, so it may be a buddy, a group header
                     // or null. ConferenceInvite decides what to do with it.
                     int index = getSelectedIndex();
                     Rankable selection = buddyListModel.sortedAt(index);
                     ConferenceInvite.getInstance().startConference(selection, buddyListModel);
         }
         else if( c.equals( skypeConferenceCommand ) ){

                     // Same as Conference, but through a new ConferenceInvite2 each time.
                     int index = getSelectedIndex();
                     Rankable selection = buddyListModel.sortedAt(index);
                     new ConferenceInvite2().showInvite(selection, buddyListModel);
         }
        
         else if( c.equals( conferenceSettingsCommand ) ){

                     // Opens the conference settings form. It takes no selection.
                     BaseForm.pushScreen(new ConferenceSettingsForm());
         }

        else if( c.equals( minimizeCommand ) ) {

                    // In MIDP, setCurrent(null) asks for the application to be moved to the
                    // background. BaseForm.minimized records that state.
                    BaseForm.getDisplay().setCurrent( null );
                    BaseForm.minimized = true ;
           }
           else if( c.equals( acceptCommand ) ){

                     // Accept and reject both answer through ForeignDomainService for the stored
                     // network, then close the dialog d.
                     RegService regService = (RegService) serviceLocator.getService( "com.wm.wim.j2me.io.service.ForeignDomainService" );
                     // pendingCallNetwork was set when the call dialog was shown. It is cleared
                     // once the call is answered either way.
                     regService.answerCall( pendingCallNetwork, true );
                     pendingCallNetwork = null ;
                     ( (BaseForm) d ).goBack();
           }
           else if( c.equals( rejectCommand ) ) {

                     RegService regService = (RegService) serviceLocator.getService("com.wm.wim.j2me.io.service.ForeignDomainService");
                     regService.answerCall(pendingCallNetwork, false);
                     pendingCallNetwork = null ;
                     ( (BaseForm) d ).goBack();
           } 
           else {

                 // Row selection in this IMPLICIT list, and any command not matched above. The
                 // bound check makes the placeholder row inert: with an empty model the count is
                 // 0, so selection 0 fails 0 < 0.
                 int selection = this.getSelectedIndex();
                 if( selection < buddyListModel.getSortedCount() ){

                     Rankable item ;
                     if( ( item = buddyListModel.sortedAt( selection ) ) instanceof Buddy ) {

                         // A buddy row opens its conversation, as the Message command does, and
                         // also keeps the cursor on that row.
                         Buddy buddy = (Buddy)item ;
                         ConversationScreen scr = new ConversationScreen( buddyListModel, buddy ) ;
                         BaseForm.pushScreen( scr ) ;
                         updateItem( selection ) ;
                         refreshCommands();
                         restoreSelection( selection ) ;
                     }
                     else if( item instanceof Buddy2 ){

                              // A group row toggles collapsed, as Collapse/Expand does.
                              Buddy2 b2 = (Buddy2) item ;
                              buddyListModel.setGroupHidden( b2, !b2.collapsed ) ;
                              updateItem( selection ) ;
                              restoreSelection( selection ) ;
                     }
                 }
           }
    }   
    
//----------------------------------------------------------------

    
    private static Image buddyIcon( Buddy buddy ){

        // Phone-number entries always get a fixed icon. Other buddies get an icon chosen by
        // network type, status code and unread flag. A null result makes callers indent the text
        // by four spaces.
        if( buddy.isPhoneNumber() )
            return Icons.getSkypeOutIcon();
        else
            return Icons.getIcon( buddy.networkType, buddy.statusCode, buddy.hasUnread() ) ;
    }

    /**
     * Redraws one row in place. Out-of-range indexes that yield null are ignored. A group row
     * shows "(onlineCount/memberCount)", for example "(3/7)" for 3 of 7 members online.
     */
    private void updateItem( int id_selection ) {

        // The row index and the model index are the same, so the row is read from sortedAt at the
        // same position.
        Rankable selItem ;
        if( ( selItem = buddyListModel.sortedAt(id_selection) ) == null ) return ;

        Image icon = null;
        String prefix = "";
        String status = "";

        if( selItem instanceof Buddy ) {

            // Buddies without an icon are indented by four spaces so their text lines up with rows
            // that have one.
            if ( ( icon = buddyIcon( (Buddy) selItem ) ) == null ) prefix = "    ";
        }
        else if( selItem instanceof Buddy2 ) {

             // A group header shows the collapsed or expanded toggle icon.
             icon = Icons.getToggleIcon( ( (Buddy2) selItem ).collapsed ) ;
             status = "(" + ( (Buddy2) selItem ).onlineCount + "/" + ( (Buddy2) selItem ).memberCount + ")" ;
        }

        set( id_selection, prefix + selItem.getLabel() + status, icon);
    }

    /**
     * Brings the List rows into line with the model without clearing them. It removes surplus
     * rows, keeps rows that already match, rewrites rows that differ, appends missing ones and
     * then restores the selection.
     */
    private void refreshList(){

        System.out.println("repaint");
        int selection = this.getSelectedIndex();
        int dataCount = buddyListModel.getSortedCount();

        // Surplus rows are deleted from the front. With 5 rows and 3 model entries, i runs 3 then
        // 4, deleting index 1 and then index 0. The old rows 2 to 4 remain, to be compared and
        // rewritten below.
        for (int i = dataCount, count = this.size() ; i < count; i++) {
             delete(count - i - 1);
        }

        // An empty model has had every row removed above. The placeholder is appended and the
        // selection is not restored.
        if (dataCount == 0) {
            append("  Empty BuddyList", null);
            return;
        }

        for (int i = 0; i < dataCount; i++) {
             // Each row's text, icon and suffix are built as in updateItem.
             Rankable selItem = buddyListModel.sortedAt(i);
             Image icon = null;
             String prefix = "";
             String status = "";

             if( selItem instanceof Buddy ) {
                 if ( ( icon = buddyIcon( (Buddy) selItem ) ) == null ) {
                      prefix = "    " ;
                 }
             }
             else if( selItem instanceof Buddy2 ) {
                 icon = Icons.getToggleIcon( ( (Buddy2) selItem).collapsed ) ;
                 status = "("+ ( (Buddy2) selItem).onlineCount + "/" + ( (Buddy2) selItem).memberCount + ")";
             }

             // Rows inside the existing size are reused or rewritten. Rows beyond it fall through
             // to append.
             if(i < size()) {
                 // A row is reused only when its icon and trimmed text already match. trim() drops
                 // the four-space no-icon prefix, so plain buddy rows can match. Group rows carry
                 // a "(onlineCount/memberCount)" suffix, which never equals the label, so they are
                 // always rewritten.
                 if( this.getImage(i) != null ) {
                     if (  this.getImage(i).equals(icon)
                           && (this.getString(i).trim()).equals(selItem.getLabel() ) )

                         continue;
                     else {
                         set( i, prefix + selItem.getLabel() + status, icon ) ;
                         continue;
                     }
                 }
                 else {
                     // A row without an image is kept only if the new icon is also null and the
                     // trimmed text equals the label.
                     if( ( (icon == null) && ( ( this.getString(i) ).trim() ).equals(selItem.getLabel() ) ) )

                         continue;
                     else {
                         set( i, prefix + selItem.getLabel() + status, icon ) ;
                         continue;
                     }
                 }
             } 

             // Reached only for positions past the current size, so new rows are appended in model
             // order.
             append(prefix + selItem.getLabel() + status, icon);
        }

        // The index read before the rebuild is reapplied and clamped to the new size.
        restoreSelection(selection);
    }

    /**
     * Clamps and selects. An index of 0 or less selects row 0, and one past the end selects the
     * last row: with 4 rows, 9 becomes 3. The second argument true makes it the selected element.
     */
    private void restoreSelection(int selection){

        if( selection > 0 ) {

            if( selection >= this.size() ) selection = (this.size() - 1);

            setSelectedIndex( selection, true ) ;
        }
        else
            setSelectedIndex( 0, true ) ;
    }

    /**
     * Precondition: a LogonScreen lies below this screen on the stack. This screen is removed
     * first, then screens are popped until the LogonScreen is on top.
     */
    private void returnToMainScreen() {
        BaseForm.removeScreen(this);
        Screen scr;
        while(!((scr = BaseForm.peekScreen()) instanceof LogonScreen)) {
            BaseForm.removeScreen(scr);
        }
        LogonScreen lastLoginScreen = (LogonScreen) scr;
        // Cleared here. onRegistered sets it to true before it logs in again.
        lastLoginScreen.pendingStatusUpdate = false ;

        String  userName = "" ,
                password = "" ;

        // Saved credentials are offered again only when their save flags are set. Otherwise the
        // fields are blanked.
        if (Settings.getInstance().saveUserName) {

            userName = Settings.getInstance().userName ;
        }

        if (Settings.getInstance().savePassword) {

            password = Settings.getInstance().password ;
        }

        // The username field receives the saved user name and the password field the saved
        // password, each only when its save flag is set. Otherwise the field is blanked.
        BaseForm.logonScreen.usernameField.setString(userName);
        BaseForm.logonScreen.passwordField.setString( password );
        // The logon menu is restored, and the LogonScreen becomes the services' listener in place
        // of this screen.
        lastLoginScreen.addCommands() ;
        serviceLocator.notifyListeners(lastLoginScreen) ;
    }

    /**
     * Reads the top of BaseForm.screenStack directly, without removing it.
     */
    private static Screen currentScreen(){

        return (Screen) BaseForm.screenStack.elementAt(BaseForm.screenStack.size()-1) ;
    }    


//----------------------------------------------------------------

    public final void logError( String val ){

        // A pending exit takes priority over a return to the logon screen, which takes priority
        // over a generic network error.
        if( logoutRequested ) {

            BaseForm.exitApp() ;
            return ;
        }

        if( sessionExpired ) {

            returnToMainScreen();
            return ;
         }

        BaseForm.showError( "Communication error. Check your network." ) ;
    }

    /**
     * onLoggedOut unregisters, disconnects and returns to the logon screen, and only then is the
     * error shown above it.
     */
    public final void onSessionExpired(){

        System.out.println("onInvalidCookie");
        // Cleared so that onLoggedOut returns to the logon screen instead of exiting, even if
        // an exit was pending.
        logoutRequested = false ;
        sessionExpired = true ;
        onLoggedOut();
        BaseForm.showError( "The session has expired!" ) ;
    }
    
    /**
     * Adopts a new model from the buddy service. Entries are trimmed to LogonScreen.maxFreeBuddies
     * only when Settings.initialized is set and skypeProductName equals "J2ME_SKYPE". The alert
     * appears only when trimToLimit returns true.
     */
    public final void onBuddyList( SortedItemModel buddyListModel ) {

          this.buddyListModel = buddyListModel ;
          if (Settings.initialized && UserAgent.skypeProductName.equals("J2ME_SKYPE")) {

              if (this.buddyListModel.trimToLimit(LogonScreen.maxFreeBuddies, -1)) {

                  BaseForm.showAlert("Alert!", "The free version of the software allows you to have no more than "
                                                + LogonScreen.maxFreeBuddies + " buddies in your buddy list!");
              }
          }
          // The new model object does not yet report to this screen, so the listener is bound
          // again before the full redraw.
          this.buddyListModel.listener = this ;
          refreshList() ;
    } 

    public final void onBuddyAdded( Buddy buddy ) {

              // Subscribes to the new buddy's online-status, as the Subscribe command does.
              Vector statuses = new Vector();
              statuses.addElement( new ProfileField( "online-status" ) );

              ServerApi mgr = (ServerApi) serviceLocator.getService("com.wm.wim.j2me.io.service.PropertyService");
              mgr.subscribe( buddy.id, statuses ) ;

              // Requests the buddy's online status before putting it in its group, then redraws the
              // whole list.
              buddyListModel.putBuddy( buddy, true ) ;
              refreshList();
    }

    public final void onBuddyAddFailed() {

              // The only effect of a failed add is this error message.
              BaseForm.showError( "Unable to add buddy!!!" ) ;
    }

    /**
     * Drops the buddy locally, then calls unsubscribe on PropertyService with its id and
     * properties.
     */
    public final void onBuddyRemoved( Buddy b ){

              // The buddy is removed from the model first, which reports the removal to
              // itemRemoved for the row update. The property subscription is dropped afterwards.
              buddyListModel.removeBuddy( b ) ;
              ServerApi pService = (ServerApi) serviceLocator.getService("com.wm.wim.j2me.io.service.PropertyService");
              pService.unsubscribe( b.id, b.properties ) ;
    }


    /**
     * A failed removal leaves the list unchanged and shows nothing.
     */
    public final void onBuddyRemoveFailed() {
    } 
    
    /**
     * Handles a batch of incoming messages. Each message is stored in the model and then either
     * delivered to the open conversation or opens one. Example: two messages from A arrive while
     * this list is on top. The first pushes A's conversation, the second finds it on top and is
     * delivered there and marked read.
     */
    public final void onMessageListReceived( Vector messages ){

          System.out.println("onMessageList - blScr" );

          Buddy buddy = null ;

          if( messages != null && messages.size() > 0 ) {

              int messageCount = messages.size() ;
              for (int j = 0; j < messageCount; j++) {

                   ChatMessage message = ( ChatMessage ) messages.elementAt(j) ;
                   // connect/disconnect notices from the system sender are ignored
                   if (message.sender.toLowerCase().endsWith("/system")) {

                       if(( message.body.toLowerCase().equals("connected")) ||
                               ( message.body.toLowerCase().equals("disconnected")) ) {
                           continue;
                       }
                   }
                   // The sound plays for every message that passes the system-notice filter,
                   // including conference invites.
                   AlertType.INFO.playSound(BaseForm.getDisplay()) ;
                   // Invites that ConferenceInvite accepts are consumed and never reach the model.
                   if (ConferenceInvite.getInstance().handleInvite(message)) {
                       continue;
                   }
                   String name = message.sender ;
                   // addMessage returns the buddy the message was filed under. That buddy is used
                   // for the row update and the new conversation.
                   buddy = buddyListModel.addMessage( message ) ;
                   Screen top ;
                   if( ( top = currentScreen() ) instanceof ConversationScreen ) {

                       // The conversation id and the sender are compared case-insensitively.
                       if( ( (ConversationScreen) top ).getConversationId().toLowerCase().equals( name.toLowerCase() ) ) {

                           ( (ConversationScreen) top ).onMessageReceived( message ) ;
                           buddyListModel.markRead( buddy ) ;
                           continue;
                       }
                       else {

                           // A message for a different conversation only redraws the sender's row,
                           // for its unread icon.
                           int index ;
                           if( ( index = buddyListModel.indexOfBuddy( buddy ) ) >= 0 )
                               updateItem( index ) ;
                           continue;
                       }
                   }
                   else {

                       // With no conversation on top, each remaining message of the batch is shown
                       // in a newly pushed conversation.
                       ConversationScreen screen = new ConversationScreen( buddyListModel, buddy ) ;
                       BaseForm.pushScreen( screen ) ;
                   }
              }

              // Runs once per non-empty batch, so Open Last Message follows the model's queue.
              refreshCommands() ;
         }          
   } 

    /**
     * message.sender holds the conversation partner's name here. It is used to find the buddy and
     * to match the open conversation.
     */
    public final void onMessageSent( ChatMessage message ){

          System.out.println("onSuccessfulSend - blScr");
          String name = message.sender ;
          Buddy buddy ;
          if( ( buddy = buddyListModel.findBuddy( name ) ) == null ) {

              return ;
          }
          // The message is marked as the user's own, then attached to the buddy with
          // addSubscriber.
          message.markAsOwn() ;
          buddy.addSubscriber( message );
          Screen top;
          // Unlike incoming messages, this match is case-sensitive, and it uses peekScreen rather
          // than currentScreen.
          if( ( top = BaseForm.peekScreen() ) instanceof ConversationScreen
                                                && ( (ConversationScreen)top).getConversationId().equals( name ) ) {

              ( (ConversationScreen) top).onMessageReceived( message ) ;
              return ;
          }
          else
              return ;
    } 

    public final void onMessageSendFailed( ChatMessage message ){

         System.out.println("onUnsuccessfulSend - blScr");
         // The failure names the message's sender field.
         BaseForm.showError( "Message delivery failed (to " + message.sender + ")" );
    } 

    
    public final void onLoggedInElsewhere(){
          // The listener is detached and the link dropped before the logon screen is restored,
          // whatever the flags say.
          serviceLocator.unregisterListener( this ) ;
          serviceLocator.disconnect();

          returnToMainScreen();
          BaseForm.showError( "You were logged in from another location!" ) ;
    }

    /**
     * Always detaches this screen and disconnects. It then exits if an exit was requested, or
     * returns to the logon screen if sessionExpired is set. Otherwise it stays on this list,
     * disconnected.
     */
    public final void onLoggedOut()           {
          
          serviceLocator.unregisterListener( this ) ;
          serviceLocator.disconnect();                      

          if( logoutRequested ) {
              BaseForm.exitApp() ;
              return ;
          }

          if( sessionExpired ) {
              returnToMainScreen();
          }
    }

    public final void onLogoutFailed() {
        // A failed logout is handled the same way as a completed one.
        onLoggedOut();
    }

    /**
     * Applies a batch of presence updates. A batch of exactly one entry for Settings.userId
     * carries the user's own profile. Otherwise each buddy's "online-status" fields are processed.
     */
    public final void onPresence( SortedItemModel updateList ){

        int selectedItem = this.getSelectedIndex();
        int listSize = updateList.getBuddyCount() ;
        // an update for the local user only carries its own profile fields
        if( listSize == 1 && updateList.buddyAt(0).id.equals( Settings.getInstance().userId ) ) {

            Vector profileFields ;
            // A null property list is replaced by an empty Vector, so BaseForm.profileFields is
            // non-null after this update.
            if( ( profileFields = ( updateList.buddyAt( 0 ) ).properties ) != null ) 

                BaseForm.profileFields = profileFields ;
            else
                BaseForm.profileFields = new Vector() ;
            return ;
        }

        for (int i = 0; i < listSize; i++) {
             Buddy  b = updateList.buddyAt( i ) ;
             Buddy realB = buddyListModel.findBuddy( b.id ) ;
             for (int k = 0; k < b.properties.size(); k++) {

                  ProfileField field = (ProfileField) b.properties.elementAt(k);
                  if (field.name.equals("online-status")) {

                      // A status of "inquiry" is answered with sendSubscribed for online-status.
                      // The local list is not changed.
                      if ( "inquiry".equals(field.status)) {

                          Vector v = new Vector();
                          v.addElement(new ProfileField("online-status"));

                          ServerApi mgr = (ServerApi)serviceLocator.getService("com.wm.wim.j2me.io.service.PropertyService");
                          mgr.sendSubscribed(b.id, v);

                      }
                      else {

                          // An id not in the model ends the property loop for that buddy, so its
                          // remaining fields are skipped.
                          if( realB == null ) break ;

                          // The new value is set on the model's own Buddy, and updateStatus lets
                          // the model re-sort and report the change.
                          realB.setStatus( field.value );
                          buddyListModel.updateStatus( realB ) ;
                      }
                  }
             }
        }
        // The selection index from before the updates is reapplied, clamped to the list size.
        restoreSelection(selectedItem);
    }

    /**
     * The first call adopts v itself as the profile list. Later calls replace fields one by one:
     * removeElement drops the first element equal to the field under ProfileField.equals, and the
     * new object is appended at the end.
     */
    public final void onPropertiesSet( Vector v ){

        if (BaseForm.profileFields == null) {
            BaseForm.profileFields = v;
        }
        else {
            int elemCount = v.size() ;
            for (int t = 0; t < elemCount; t++) {
                 ProfileField pField = (ProfileField)v.elementAt(t);
                 BaseForm.profileFields.removeElement(pField);
                 BaseForm.profileFields.addElement(pField);
            }
        }
    }

    public final void onPropertiesDeleted( Vector v ){

        // Deletions are ignored until a profile list exists.
        if( BaseForm.profileFields != null ) {

            int elemCount = v.size();
            for (int t = 0; t < elemCount; t++) {
                 ProfileField pField = (ProfileField) v.elementAt(t);
                 BaseForm.profileFields.removeElement(pField);
            }
        }
    }

    /**
     * Login results have no effect on this screen.
     */
    public final void onLoginSucceeded(String name){}

    public final void onLoginFailed()           {}

    public final void onConnectionLost()          {

       System.out.println("onLongConnectionBroken");

       // Runs unless both BaseForm.paused and BaseForm.pausedConnection are set. The first break
       // only sets connectionLost and zeroes the counter. Each later call, including the retry
       // after a ProtocolException below, waits 120000 ms (2 minutes) and counts one attempt. The
       // sixth retry (reconnectAttempts 6) gives up, so a dead link is abandoned after about 12
       // minutes.
       if (!BaseForm.paused || !BaseForm.pausedConnection) {

           // The request queue is paused while reconnecting and resumed only after a successful
           // connect and resume request.
           ProtocolBase.pauseQueue();
           // The title shows "Disconnected" until onResumeSucceeded restores BaseForm.loginStatus.
           setTitle("Disconnected");
           if( connectionLost ) {

               reconnectAttempts++ ;
               if( reconnectAttempts > 5 ) {

                   // Cleared so that onLoggedOut falls through to the sessionExpired check
                   // instead of exiting the application.
                   logoutRequested = false ;
                   onLoggedOut();
                   BaseForm.showError( "Conection to host lost!" ) ;
                   return;
               }
               try {
                   // The wait blocks whichever thread delivered this callback for the full 120000
                   // ms. An interrupt ends the wait early, and the retry proceeds.
                   Thread.sleep( 120000 ) ;
               }
               catch (InterruptedException ex) {}
           }
           else {
        
               connectionLost = true ;
               reconnectAttempts = 0 ;
           }

           try {

               serviceLocator.connect();
           }                                
           catch ( ProtocolException ex )   {

                 // A failed connect re-enters this method, which increments reconnectAttempts and
                 // waits again, so each failure counts toward the limit.
                 onConnectionLost();
                 return;
           }
           // resume() asks AuthenticationService to continue the existing session.
           // onResumeSucceeded and onResumeFailed are this screen's handlers for its result.
           AuthenticationService sessionService = (AuthenticationService) serviceLocator.getService("com.wm.wim.j2me.io.service.AuthenticationService");
           sessionService.resume();
           ProtocolBase.resumeQueue();
       }
    }

    public final void onResumeSucceeded()         {

        System.out.println("onConnectionResumeSucceeded");
        // Clearing connectionLost makes the next break start a fresh count.
        connectionLost = false ;
        // pausedConnection is cleared only when the application is paused.
        if (BaseForm.paused) {
            BaseForm.pausedConnection = false;
        }
        ServerApi propertyService = (ServerApi)serviceLocator.getService("com.wm.wim.j2me.io.service.PropertyService");
        Vector fields = new Vector(); 
        ProfileField pField = new ProfileField("online-status");
        // The user's own status is published again from BaseForm.loginStatus, which also becomes
        // the title again.
        pField.value = BaseForm.loginStatus;
        fields.addElement(pField);
        propertyService.setProperties(fields);
        setTitle(BaseForm.loginStatus);
        // Statuses and messages that changed during the outage are requested again, as in the
        // constructor.
        propertyService.getProperties( null, "online-status" ) ;
        MessageService messageService = (MessageService) serviceLocator.getService( "com.wm.wim.j2me.io.service.MessageService" ) ;
        messageService.fetchMessages() ;       
    }

    public final void onResumeFailed() {

        System.out.println("onConnectionResumeFailed");
        if (BaseForm.paused) {
            BaseForm.pausedConnection = false;
            
        }
        // A failed resume ends on the logon screen. logoutRequested is cleared so onLoggedOut does
        // not exit.
        logoutRequested = false;
        sessionExpired = true ;
        onLoggedOut();
        BaseForm.showError( "The connection resume failed!" ) ;
    }

    /**
     * The model has removed selItem at index. For a buddy, its group header is redrawn first with
     * the new counts, then the buddy's row is deleted. If the list becomes empty, the placeholder
     * is appended.
     */
    public final void itemRemoved( int index, Rankable selItem ){

        if (selItem instanceof Buddy) {

            String groupData;
            Image image = null;
            String prefix = "";

            Buddy2 group;
            // If the group no longer exists, its header is not updated and only the row is
            // deleted.
            if ( ( group = buddyListModel.findGroup( ( (Buddy) selItem).group ) ) != null) {

                groupData = "(" + group.onlineCount + "/" + group.memberCount + ")";
                int groupIndex = buddyListModel.indexOfGroup(group);
                image = Icons.getToggleIcon(group.collapsed);

                try {

                    set(groupIndex, prefix + group.name + groupData, image);
                }
                catch (Exception e) {

                      // A failing set is reported on screen with the position and label instead of
                      // being thrown.
                      e.printStackTrace();
                      String ss = "onElementDeleted, set()" + e + " Position: " + index +
                              "; Name: " + selItem.getLabel() + " - " + selItem ;
                      System.out.println(ss);
                      BaseForm.showError(ss);
                }
            }
        }

        try {

            delete(index);
        }
        catch (Exception e) {

               // A failing delete is reported the same way, and the empty check below still runs.
               e.printStackTrace();
               String ss = "onElementDeleted, delete()" + e + " Position: " + index + "; Name: " +
                       selItem.getLabel() + " - " + selItem ;
               System.out.println(ss);
               BaseForm.showError(ss);
        }

        if( this.size() == 0 ) { append("  Empty BuddyList", null); }
    }
    
    /**
     * Inserts the row for a new model entry at index. The placeholder is cleared first when it is
     * the only row, compared case-insensitively.
     */
    public final void itemInserted( int index, Rankable selItem ){

        Image image = null;
        String groupData = "";
        String prefix = "";

        if (this.size() == 1) {
        	
            String firstItem = (this.getString(0));
            if (firstItem.toLowerCase().equals("  Empty BuddyList".toLowerCase())) {
            	
                this.deleteAll();
            }
        }

        if (selItem instanceof Buddy) {
            // The buddy's group must already exist in the model. group is used without a null
            // check to refresh the header's counts before the buddy's row is inserted.
            Buddy2 group = buddyListModel.findGroup(((Buddy) selItem).group);
            groupData = "(" + group.onlineCount + "/" + group.memberCount + ")";
            int groupIndex = buddyListModel.indexOfGroup(group);
            image = Icons.getToggleIcon(group.collapsed);

            try {

                set(groupIndex, prefix + group.name + groupData, image);
            }
            catch (Exception e) {

                  e.printStackTrace();
                  String ss = "onElementAdded, set()" + e + " Position: " + index + "; Name: " +
                          selItem.getLabel() + " - " + selItem ;
                  System.out.println(ss);
                  BaseForm.showError(ss);
            }
        
            // The buddy row gets its own icon, or the four-space indent when the icon is null.
            image = buddyIcon((Buddy) selItem);
            if (image == null) {
                prefix = "    ";
            }
            // Buddy rows carry no "(onlineCount/memberCount)" suffix. Only group rows do.
            insert(index, prefix + selItem.getLabel(), image);
        }
        else if( selItem instanceof Buddy2 ){

             // A new group header is inserted with its toggle icon and counts.
             image = Icons.getToggleIcon( ( (Buddy2) selItem).collapsed ) ;
             Buddy2 group = (Buddy2) selItem ;
             groupData = ("(" + group.onlineCount + "/" + group.memberCount + ")");
             insert(index, prefix + selItem.getLabel() + groupData, image);
        }
    }

     
     /**
      * For a buddy, redraws its group header and then inserts a row for the buddy at index. For a
      * group header, rewrites that header's row at index in place. Any exception is shown on
      * screen.
      */
     public final void groupChanged( int index, Rankable selItem ) {

            String groupData = "";
            Image image = null;
            String prefix = "";

            if (selItem instanceof Buddy) {

                Buddy2 group = buddyListModel.findGroup((((Buddy) selItem).group));
                groupData = "(" + group.onlineCount + "/" + group.memberCount + ")";
                int groupIndex = buddyListModel.indexOfGroup(group);
                image = Icons.getToggleIcon(group.collapsed);

                try {

                    set(groupIndex, prefix + group.name + groupData, image);
                }
                catch (Exception e) {

                      e.printStackTrace();
                      String ss = "onElementUpdated, set()" + e + " Position: " + index +
                              "; Name: " + selItem.getLabel() + " - " + selItem ;
                      System.out.println(ss);
                      BaseForm.showError(ss);
                }

                // The buddy row is built as in itemInserted and inserted, not set, at index.
                image = buddyIcon((Buddy) selItem);
                if (image == null) {
                    prefix = "    ";
                }

                try {

                    insert(index, prefix + selItem.getLabel(), image);
                }
                catch ( Exception e )  {

                      e.printStackTrace();
                      String ss = "onElementUpdated, insert()" + e + " Position: " + index +
                              "; Name: " + selItem.getLabel() + " - " + selItem ;
                      System.out.println(ss);
                      BaseForm.showError(ss);
                }
            }
            else if( selItem instanceof Buddy2) {

                 // A group change rewrites the header's icon and counts at its own index.
                 image = Icons.getToggleIcon(((Buddy2) selItem).collapsed);
                 Buddy2 group = (Buddy2) selItem;
                 groupData = ("(" + group.onlineCount + "/" + group.memberCount + ")");
                 try {

                     set(index, prefix + selItem.getLabel() + groupData, image);
                 }
                 catch ( Exception e ) {

                     e.printStackTrace();
                     String ss = "onElementUpdated, insert()" + e + " Position: " + index +
                             "; Name: " + selItem.getLabel() + " - " + selItem;
                     System.out.println(ss);
                     BaseForm.showError(ss);
                 }
            }
    }

    public final void refreshAll(){

          // A full refresh reconciles every row against the model.
          refreshList();
    }  

    /**
     * Finds the stored Network that equals the reported one. When the report is enabled with type
     * 6 and the stored copy is not yet enabled, useGroup is called for it. The enabled flag is
     * then copied onto the stored copy.
     */
    public final void onAccountUpdated( Network network ) {

          int index ;
          if( ( index = networks.indexOf( network ) ) != -1 ){

              Network net = (Network)networks.elementAt( index ) ;
              if( ( network.enabled ) && ( network.type == 6 ) && ( net.enabled != true ) ){

                  RegService service = (RegService)serviceLocator.getService("com.wm.wim.j2me.io.service.ForeignDomainService") ;
                  service.useGroup( network.name, "Webmessenger" ) ;
              }

              net.enabled = network.enabled ;
          }
    }

    /**
     * Each listed network found in networks is set to disabled, whatever the listed item's own
     * state.
     */
    public final void onAccountsUpdated( Vector items ){

         int itemCount = items.size();
         for (int i = 0; i < itemCount; i++) {

              Network selItem = (Network)items.elementAt(i);
              int index ;
              if( ( index = networks.indexOf( selItem ) ) != -1 ) {

                  Network net = (Network)networks.elementAt(index);
                  net.enabled = false ;
              }
         }
    }

    public final void onImportFailed( String network, String reason ){

         // The network name and the reason are shown on separate lines.
         String ss = "Import Buddylist from " + network + " failed!" + "\n" + reason ;
         BaseForm.showError( ss ) ;
    }

    public final void onImportSucceeded( String network, int count ) {

          String ss = "Import Buddylist from " + network + " succeeded!" + "\n" +
                  count + " buddies imported!" ;
          BaseForm.showAlert( "", ss ) ;

          // After a non-empty import, the buddy list and statuses are fetched again, and the
          // domain is disconnected and reconnected.
          if( count > 0 ) {

              BuddyService service = (BuddyService)serviceLocator.getService("com.wm.wim.j2me.io.service.BuddyService");
              service.refresh() ;

              ServerApi pService = (ServerApi)serviceLocator.getService( "com.wm.wim.j2me.io.service.PropertyService" ) ;
              pService.getProperties( null, "online-status" ) ;

              RegService regService = (RegService) serviceLocator.getService( "com.wm.wim.j2me.io.service.ForeignDomainService" ) ;
              regService.disconnectDomain(network);
              regService.connectDomain(network);
          }
    }

    /**
     * Domain list and registration queries have no effect on this screen.
     */
    public final void onDomainListReceived( Vector items ) {}

    public final void onDomainListFailed() {}

    public final void onRegisteredDomainsReceived( Vector items ) {}

    public final void onRegisteredDomainsFailed() {}

    public final void onCallFailed() {

          // A failed call shows only this alert. pendingCallNetwork is not touched.
          BaseForm.showAlert( "Alert!", "Call error!" ) ;
    }
    
    //---------------------------------------------------------------------------------
    
    public final void onUnknownUser(String protocol, String identity) {
        String ss = identity;
        Buddy currentContact;

        // Looks up the buddy by "protocol/identity" and removes it through BuddyService
        // before reporting it.
        if ((currentContact = buddyListModel.findBuddy(protocol + "/" + identity)) != null) {

            BuddyService buddyService = (BuddyService) serviceLocator
                .getService("com.wm.wim.j2me.io.service.BuddyService");
            buddyService.removeBuddy(currentContact);
        }

        // The protocol is uppercased in the alert: protocol "xmpp" and identity "user1" give "User
        // user1 does not exists in XMPP!".
        ss = "User " + ss + " does not exists in " + protocol.toUpperCase()
             + "!";
        BaseForm.showAlert("Alert!", ss);
    }

    public final void onIncomingCall(String network, String caller) {

        String ss = caller;
        Buddy currentContact;

        // Looks up the caller as "network/caller". When found, the dialog shows the buddy's label
        // with the caller in brackets.
        if ((currentContact = buddyListModel.findBuddy(network + "/" 
                + caller)) != null) {

            ss = currentContact.getLabel() + " (" + caller + ")";
        }

        // The call dialog reports Accept and Reject back to this screen, which answers for the
        // network stored below.
        BaseForm scr = new BaseForm();

        scr.addCommand(acceptCommand);
        scr.addCommand(rejectCommand);

        scr.setCommandListener(this);

        scr.append(ss + " is calling you.");
        BaseForm.pushScreen(scr);
        // Stored after the dialog is pushed. Accept and Reject read it and clear it.
        pendingCallNetwork = network;
    }

    public final void onRegistrationFailed(String reason, String domain) {

        // Only failures without a domain and with a reason are shown. Domain-specific failures are
        // silent.
        if ((domain == null) && (reason != null)) {

            BaseForm.showError(reason);
        }

    }

    public final void onRegistered(boolean signup, String protocol,
            String name, String password) {

        // A non-null protocol reports on an external IM account. signup false marks the network
        // as not secure, signup true stores the returned name as its prefix and fetches its
        // profile.
        if (protocol != null) {

            // The network is matched by name, case-insensitively. An unknown protocol changes
            // nothing.
            Network net = null;
            int netCount = networks.size();

            for (int k = 0; k < netCount; k++) {

                if (((Network) networks.elementAt(k)).name.toLowerCase()
                        .equals(protocol.toLowerCase())) {
                    net = (Network) networks.elementAt(k);
                    break;
                }
            }

            if (net != null) {
                if (!signup) {
                    net.secure = false;
                    BaseForm.showAlert("", protocol.toUpperCase()
                            + " Account Removed Successfully!");

                }
                else {
                    net.secure = true;
                    net.prefix = name;

                    // After a successful signup, the domain is connected by the stored network's
                    // name.
                    RegService regService = (RegService) serviceLocator
                            .getService("com.wm.wim.j2me.io.service.ForeignDomainService");
                    regService.connectDomain(net.name);
                    BaseForm.showAlert("", protocol.toUpperCase()
                            + " Registration Opearation Successful!");
                }
            }
        }
        else {
            // A null protocol reports on the main account. A new login is needed only when
            // anonymous mode was on and the reported name differs from the stored user name.
            boolean normalAccountLogon = false;

            if (Settings.getInstance().anonymousMode
                    && !Settings.getInstance().userName.equals(name)) {
                normalAccountLogon = true;
            }

            // The credentials are stored and anonymous mode is cleared even when no new login
            // follows.
            Settings.getInstance().updateCredentials(name, password);
            Settings.getInstance().setAnonymousMode(false);
            BaseForm.userName = name;
            BaseForm.password = password;

            if (normalAccountLogon) {

                // Rebuilds the logon screen for the new account, as the Yes handler does. The
                // fields are filled only as the save flags allow.
                removeCommand(switchUserCommand);
                BaseForm.logonScreen.removeMainCommands();
                BaseForm.logonScreen.addCommands();
                setFieldsFor(name, password);
                BaseForm.logonScreen.insert(0, BaseForm.logonScreen.usernameField);
                BaseForm.logonScreen.insert(1, BaseForm.logonScreen.passwordField);
            }

            if (normalAccountLogon) {

                // Reconnects under the new account. The queue is paused, then the link is dropped
                // and reopened. A failed connect is handled as an expired session.
                ProtocolBase.pauseQueue();
                serviceLocator.disconnect();
                try {
                    
                    serviceLocator.connect();
                }
                catch (ProtocolException ex) {
                    
                    ex.printStackTrace();
                    onSessionExpired();
                    return;
                }
                // The LogonScreen becomes the services' listener and is flagged
                // pendingStatusUpdate. Login uses the MIDlet's "Auth-Type" application property.
                BaseForm.logonScreen.pendingStatusUpdate = true;
                serviceLocator.notifyListeners(BaseForm.logonScreen);
                AuthenticationService sessionService = (AuthenticationService) serviceLocator.getService("com.wm.wim.j2me.io.service.AuthenticationService");
                sessionService.login(name, password, BaseForm.getMidlet().getAppProperty("Auth-Type"));
                ProtocolBase.resumeQueue();
            }
        }
    }

    
    /**
     * Applies the same rule as returnToMainScreen: each field gets its value only when its save
     * flag is set, otherwise an empty string.
     */
    private static void setFieldsFor(String usr, String pwd) {

        String username = "";
        if (Settings.getInstance().saveUserName) {

            username = usr;
        }

        String userpwd = "";
        if (Settings.getInstance().savePassword) {

            userpwd = pwd;
        }

        BaseForm.logonScreen.usernameField.setString(username);
        BaseForm.logonScreen.passwordField.setString(userpwd);
    }
    
}
