/*
 * Runs chat-based conference calls. The user picks buddies, each one gets an invitation message
 * carrying the dial-in number, the code and the other participants, and the phone dials in once
 * the send reports have removed every selected buddy. startConference sets the preselected buddy
 * and the buddy list, then shows either a settings form asking for the number, a prompt about
 * extra participants, or the buddy picker. commandAction drives every later step from the screens
 * it pushes. handleInvite parses incoming invitations and offers to dial them. A single shared
 * instance keeps the selected buddies, the number, the code and the pending invitation prompts
 * between these calls.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Sends conference invitations to buddies and dials into conferences.
 */
public final class ConferenceInvite implements MessageListener2, CommandListener
{
    /**
     * Every pushed screen shares these commands, and commandAction tells the steps apart only by
     * which command fired.
     */
    private static Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private static Command okCommand = new Command("OK", Command.OK, 1);
    private static Command noCommand = new Command("No", Command.CANCEL, 1);
    private static Command doneCommand = new Command("Done", Command.OK, 1);
    private static Command yesCommand = new Command("Yes", Command.OK, 1);
    
    
    private static ConferenceInvite instance;
    /**
     * The buddies being invited. Once sending starts, removeParticipant drops each reported buddy
     * and sets this to null when none are left.
     */
    private Vector selectedBuddies;
    private String callNumber;
    private String conferenceCode;
    /**
     * The buddies offered in the picker, in model order minus those with status code 3. Their
     * indexes match the picker's choice indexes.
     */
    private Vector buddyList;
    /**
     * Set to true in sendInvites and never cleared. Send reports are ignored until it is set.
     */
    private boolean inviteSent;
    /**
     * The number and code of each received invitation, by its dial-in prompt, apart from the
     * user's own conference.
     */
    private Hashtable invites = new Hashtable();
    
    public static ConferenceInvite getInstance()
    {
        if (instance == null)
        {
            instance = new ConferenceInvite();
        }
        return instance;
    }
    
    private ConferenceInvite()
    {
    }
    
    /**
     * Returns false unless the trimmed body starts with "<conference>" in any case, or when any
     * parse step throws, for example on a missing ';' or a number that is not a dial string.
     * Returns true once the dial-in prompt, which shows the number and code, is shown.
     */
    public final boolean handleInvite(ChatMessage chatMessage)
	{
    	String body = chatMessage.body;
    	
    	// Lowercasing and trimming let leading spaces and any case of the tag pass. The parsers
    	// below still search the original body using their lowercase separators.
    	if(!body.toLowerCase().trim().startsWith("<conference>"))
    	{
    		return false;
    	}
    	String participants = null;
		try
		{
			String number = parseCallNumber(body);
			String code = parseConferenceCode(body);
			participants = parseParticipants(body);
			String name = getInviterName(chatMessage);
			
			BaseForm f = new BaseForm();
	    	String msg = "";
	    	// An empty participants list leaves this sentence out.
	    	if(!"".equals(participants))
	    	{
	    		msg = "The other invited participants to the conference are: " + participants + ". ";
	    	}
    		f.append("User " + name +  " has invited you to join a conference. "+
                   msg +
                   "Do you want to dial in now? Number: " + number + ", code: " + code);
    		f.setCommandListener(this);
    		f.addCommand(ConferenceInvite.cancelCommand);
    		f.addCommand(ConferenceInvite.yesCommand);
    		
    		// The prompt form is the key, so Yes on that form can find its number and code later;
    		// Cancel removes the entry.
    		invites.put(f, new String[] {number, code});
    		BaseForm.pushScreen(f);
    		
		}
		catch (Exception e)
		{
			return false;
		}
    	
		return true;
	}

	/**
	 * Dials the number and appends pause characters, then the conference code, only when a code
	 * is set. For example, "tel:555;postd=ppp42", or "tel:555wppp42" on Nokia platforms.
	 */
	private void dialConference(String callNumber, String conferenceCode)
	{
		String platform = System.getProperty("microedition.platform");
		String pausePrefix = "";
		
		// A null or empty code dials the bare number, for example "tel:555".
		if(conferenceCode != null && !"".equals(conferenceCode))
		{
			if (platform != null && platform.toLowerCase().indexOf("nokia") != -1)
			{
				pausePrefix = "wppp" + conferenceCode;
			}
			else
			{
				pausePrefix = ";postd=ppp" + conferenceCode;
			}
		}
		String callURL = "tel:"+ callNumber +pausePrefix;
		System.out.println(callURL);
		
		try
		{
			// platformRequest hands the tel: URL to the device. A ConnectionNotFoundException is
			// reported with an alert instead of being thrown.
			BaseForm.getMidlet().platformRequest(callURL);
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
			BaseForm.showAlert("Alert!", "Cannot make a call!");
		}
	}

	private static String getInviterName(ChatMessage chatMessage)
	{
		String name = chatMessage.sender;
		return name;
	}

	/**
	 * Skips the separator plus one character, the space that buildInviteMessage writes after it,
	 * then takes the text up to the next ';'. For example, "participants: a,b;" gives "a,b" and
	 * "participants: ;" gives "". A missing ';' makes endIndex -1, so substring throws and
	 * handleInvite returns false.
	 */
	private static String parseParticipants(String body)
	{
		String seperator = "participants:";
		int index = body.indexOf(seperator);
		index += seperator.length() + 1;
		int endIndex = body.indexOf(';',index);
		String participants = body.substring(index ,endIndex ).trim();
		return participants;
	}
	
	/**
	 * Same scheme as parseParticipants, followed by the dial-string check. For example,
	 * "conference code: 42; time" yields "42".
	 */
	private static String parseConferenceCode(String body) throws Exception
	{
		String seperator = "conference code:";
		int index = body.indexOf(seperator);
		index += seperator.length()+ 1;
		int endIndex = body.indexOf(';',index);
		String conferenceCode = body.substring(index ,endIndex ).trim();
		return dialString(conferenceCode);
	}

	/**
	 * For "<conference>call: 555;conference code: ..." this yields "555".
	 */
	private static String parseCallNumber(String body) throws Exception
	{
		String seperator = "call:";
		int index = body.indexOf(seperator);
		index += seperator.length()+ 1;
		int endIndex = body.indexOf(';',index);
		String call = body.substring(index ,endIndex ).trim();
		return dialString(call);
	}

	/**
	 * The received number and code go into the tel: request, so only digits, '+', '*' and '#'
	 * pass; anything else fails the parse.
	 */
	private static String dialString(String s) throws Exception
	{
		for (int i = 0; i < s.length(); i++)
		{
			if ("0123456789+*#".indexOf(s.charAt(i)) == -1)
			{
				throw new Exception("Not a dial string: " + s);
			}
		}
		return s;
	}

	
	/**
	 * A null buddy is ignored. Only a Buddy is preselected. The number and code come from Settings
	 * conferenceNumber and conferenceCode. Without a stored number, the settings form is shown
	 * first, and its save command continues the same flow.
	 */
	public final void startConference(Rankable buddy, SortedItemModel buddyList)
    {
        if(buddy == null) return;
        
        selectedBuddies = new Vector();
        if(buddy instanceof Buddy)
        {
        	selectedBuddies.addElement(buddy);
        }
        
    	loadBuddies(buddyList);
        
        if(Settings.getInstance().conferenceNumber != null && !"".equals(Settings.getInstance().conferenceNumber))
		{
        	callNumber = Settings.getInstance().conferenceNumber;
        	conferenceCode = Settings.getInstance().conferenceCode;
            // With one preselected buddy, the user is asked about adding others: OK opens the
            // picker, No sends to that buddy alone, and Cancel closes the prompt.
            if (selectedBuddies.size() > 0)
    		{
	    		BaseForm f = new BaseForm();
	    		f.setCommandListener(this);
	    		f.addCommand(okCommand);
	    		f.addCommand(noCommand);
	    		f.addCommand(cancelCommand);
	    		f.append("Do you want to add other participants to this conference?");
	    		BaseForm.pushScreen(f);
    		}
    		else
    		{
    			showBuddySelection();
    		}
		}
		else
		{
			ConferenceSettingsForm f = new ConferenceSettingsForm();
			f.setCommandListener(this);
			BaseForm.pushScreen(f);
		}
    }
    
    private void loadBuddies(SortedItemModel buddyList2)
	{
		buddyList = new Vector();
		int c = buddyList2.getBuddyCount();
 		
		// Walking from the end and inserting at the front keeps the model's order. For example, A,
		// B, C with B in status 3 gives A, C.
		for (int i = c-1; i >= 0; i--)
		{
			Buddy buddy = buddyList2.buddyAt(i);
			// skip buddies in status 3
			if(buddy.statusCode != 3)
			{
				buddyList.insertElementAt(buddy, 0);
			}
		}
	}

	private void sendInvites(Vector list)
    {
    	// Without a service manager nothing is sent and inviteSent stays false.
    	if(BaseForm.serviceManager == null) return;
    	
    	BaseForm.serviceManager.unregisterListener(this);
        BaseForm.serviceManager.notifyListeners(this);
        
        inviteSent = true;
        
        final MessageService messageService = (MessageService) BaseForm.serviceManager.getService("com.wm.wim.j2me.io.service.MessageService");
        int count = list.size();
        for (int i = 0; i < count; i++)
        {
            Buddy buddy = (Buddy) list.elementAt(i);
            
            // Each buddy gets its own text, which lists the other invitees but not that buddy.
            ChatMessage chatMessage = new ChatMessage(buddy.id, buildInviteMessage(list, buddy),"");
            messageService.sendMessage(chatMessage);
        }
    }
    
    /**
     * Builds the invitation text in the form
     * "<conference>call: NUMBER;conference code: CODE; time: now; participants: ID,ID;"
     *  
     * @param list all invited buddies
     * @param invitee the buddy that receives the invitation
     * @return the invitation text
     */
    private String buildInviteMessage(Vector list, Buddy invitee)
	{
    	StringBuffer buf = new StringBuffer();
    	buf.append("<conference>");
    	buf.append("call: ");
    	buf.append(callNumber);
    	buf.append(";conference code: ");
    	buf.append(conferenceCode);
    	buf.append("; time: now; participants: ");
    	String list2 = listOtherParticipants(list, invitee);
    	
    	buf.append(list2);
    	buf.append(";");
    	
		return buf.toString();
	}

	private static String listOtherParticipants(Vector list, Buddy invitee)
	{
		StringBuffer buf = new StringBuffer();
		int count = list.size();
        for (int i = 0; i < count; i++)
        {
            Buddy buddy = (Buddy) list.elementAt(i);
            // For invitees a, b, c and invitee b this builds "a,c"; a sole invitee gets an empty
            // list.
            if(!buddy.equals(invitee))
            {
                if(buf.length() > 0)
                {
                	buf.append(',');
                }
            	buf.append(buddy.id);
            }
        }
        
		return buf.toString();
	}
    
    public final void onMessageListReceived(Vector stats)
    {
    }
    
    public final void onMessageSent(ChatMessage chatMessage)
    {
    	
    	if(inviteSent && selectedBuddies != null && selectedBuddies.size() > 0)
        {
            String buddyId = chatMessage.sender;
            removeParticipant(buddyId);
            
        }
    }
    
	/**
	 * Matches ids ignoring case and removes only the first match, searching from the end. When the
	 * list becomes empty, the dial happens here, selectedBuddies becomes null so that later
	 * reports are ignored, and the listener is unregistered.
	 */
	private synchronized void removeParticipant(String buddyId)
	{
		int count = selectedBuddies.size();
        for (int i = count-1; i >= 0; i--)
        {
            Buddy b = (Buddy) selectedBuddies.elementAt(i);
            if(b.id.toLowerCase().equals(buddyId.toLowerCase()))
            {
            	selectedBuddies.removeElementAt(i);
            	break;
            }
        }
        
        if(selectedBuddies.size() == 0)
        {
        	dialConference(callNumber, conferenceCode);
        	selectedBuddies = null;
        	
        	if(BaseForm.serviceManager != null)
        	{
        		BaseForm.serviceManager.unregisterListener(this);
        	}
        }
	}

	/**
	 * A failed send is treated like a sent one, so the dial still happens once every buddy has
	 * been reported.
	 */
	public final void onMessageSendFailed(ChatMessage chatMessage)
    {
		if(inviteSent && selectedBuddies != null && selectedBuddies.size() > 0)
        {
            String buddyId = chatMessage.sender;
            removeParticipant(buddyId);
        }
    }

    public final void logError(String status)
    {
    }

    public final void onSessionExpired()
    {
    	
    }
    
    public final void commandAction(final Command cmd, final Displayable displayable)
    {
        if(ConferenceSettingsForm.saveCommand.equals(cmd))
        {
        	// Item 0 of the settings form is read as the number and item 1 as the code, and both
        	// are trimmed.
        	String name = ((TextField) (((BaseForm) displayable).get(0))).getString().trim();
            if(name == null || "".equals(name))
            {
            	BaseForm.showAlert("Alert!", "Conference Number is empty!");
            }
            else
            {
                callNumber = name;
                
                conferenceCode = ((TextField)((BaseForm) displayable).get(1)).getString().trim();
                ((BaseForm) displayable).goBack();
                
                Settings.getInstance().conferenceNumber = callNumber;
                Settings.getInstance().conferenceCode = conferenceCode;
                Settings.getInstance().saveConferenceSettings();
                
        		// The same branch as in startConference, run now that a number has been stored.
        		if (selectedBuddies.size() > 0)
	    		{
		    		BaseForm f = new BaseForm();
		    		f.setCommandListener(this);
		    		f.addCommand(okCommand);
		    		f.addCommand(noCommand);
		    		f.addCommand(cancelCommand);
		    		f.append("Do you want to add other participants to this conference?");
		    		BaseForm.pushScreen(f);
	    		}
	    		else
	    		{
	    			showBuddySelection();
	    		}
            }
        }
        else if(ConferenceSettingsForm.closeCommand.equals(cmd) || cancelCommand.equals(cmd))
        {
            // Cancel and close share this path. Removing the form from invites drops a pending
            // invitation prompt, and does nothing for other screens.
            invites.remove(displayable);
            ((BaseForm) displayable).goBack();
        }
        else if(okCommand.equals(cmd))
        {
        	((BaseForm) displayable).goBack();
        	// The picker opens with the preselected buddy already ticked.
        	showBuddySelection();
        }
        else if(noCommand.equals(cmd))
        {
        	((BaseForm) displayable).goBack();
        	// Sends to the current selection without opening the picker.
        	sendInvites(selectedBuddies);
        }
        else if(doneCommand.equals(cmd))
        {
        	// The selection is rebuilt from the picker flags, whose indexes line up with
        	// buddyList, so a preselected buddy that the user unticked is dropped.
        	selectedBuddies.removeAllElements();
            ChoiceGroup buddiesChoice = (ChoiceGroup)((BaseForm) displayable).get(0);
            int count = buddiesChoice.size();
            boolean[] flags = new boolean[count];
            buddiesChoice.getSelectedFlags(flags);
            for (int i = 0; i < count; i++)
            {
                if (flags[i])
                {
                    selectedBuddies.addElement(buddyList.elementAt(i));
                }
            }
            // An empty pick keeps the picker open and shows an alert.
            if(selectedBuddies.size() == 0)
    		{
            	BaseForm.showAlert("Alert!", "You should select at least 1 buddy!");
            }
            else
            {
            	((BaseForm) displayable).goBack();
            	
            	sendInvites(selectedBuddies);
            }
        }
        else if(yesCommand.equals(cmd))
        {
        	((BaseForm) displayable).goBack();
        	// Dials with the number and code that handleInvite parsed for this prompt.
        	String[] invite = (String[]) invites.remove(displayable);
        	dialConference(invite[0], invite[1]);
        }
    }
	
	private void showBuddySelection()
	{
		BaseForm optionsForm = new BaseForm("Select Buddies");
        optionsForm.setCommandListener(this);
        optionsForm.addCommand(cancelCommand);
        optionsForm.addCommand(doneCommand);
        
        ChoiceGroup buddiesChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        int count = buddyList.size();
        // Only a single preselected buddy gets ticked: the first list entry equal to it, after
        // which started turns off any further checks.
        boolean started = selectedBuddies.size() == 1;
        for (int i = 0; i < count; i++)
        {
            Buddy buddy = (Buddy) buddyList.elementAt(i);
            
            // Phone-number buddies get the SkypeOut icon; all other buddies get the icon for their
            // network, status and unread state.
            Image icon = buddy.isPhoneNumber() 
                         ? Icons.getSkypeOutIcon()
                         : Icons.getIcon(buddy.networkType, buddy.statusCode, buddy.hasUnread());

            buddiesChoice.append(buddy.getLabel(), icon);
            if(started && buddy.equals(selectedBuddies.elementAt(0)))
        	{
        		buddiesChoice.setSelectedIndex(i, true);
        		started = false;
        	}
        }
        optionsForm.append(buddiesChoice);
        
        BaseForm.pushScreen(optionsForm);
	}
}
