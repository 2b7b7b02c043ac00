/*
 * Collects a network account's user name, password and buddy-list import choice, and shows a group
 * name field only while the third import option is chosen. The constructor adds four items in
 * order, and itemStateChanged adds or removes the fourth one, the group name field, whenever the
 * choice changes. validate reports the first empty field it finds, while the getters return the
 * raw entries and the import index, from 0 to 2. equals matches forms by network name, ignoring
 * case, against either a String or another form.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the user name, password and buddy list import option of a network.
 */
public final class AccountInfoForm extends BaseForm
implements ItemStateListener
{
    /**
     * Its name sets the form title, the import option labels and the default group name, and it is
     * what equals compares.
     */
    public Network network;
    
    private TextField userNameField;
    private TextField passwordField;
    private ChoiceGroup importChoice;
    private TextField groupNameField;
    /**
     * While this is set, isReady returns false whatever user name was entered.
     */
    public boolean skip;

    public AccountInfoForm(Network network)
    {
        super("Account info for " + network.name);
        
        this.network = network;
        
        userNameField = new TextField("User Name:", "", 100, TextField.ANY);
        append(userNameField);
        
        passwordField = new TextField("Password:", "", 100, TextField.PASSWORD);
        append(passwordField);
        
        importChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        importChoice.append("Do not import buddy list", null);
        importChoice.append("Keep " + network.name + " groups", null);
        importChoice.append("Import in a group...", null);
        // Index 2, import into a group, starts out selected, so the group name field appended
        // below is visible from the start.
        importChoice.setSelectedIndex(2, true);
        append(importChoice);
        
        // Starts with the network name as the suggested group.
        groupNameField = new TextField("", network.name, 100, TextField.ANY);
        append(groupNameField);
        
        setItemStateListener(this);
    }
    
    public final void itemStateChanged(Item item)
    {
        if (item == importChoice)
        {
            int selected = importChoice.getSelectedIndex();
            // Appending on index 2 brings the group name field back as the fourth item.
            if (selected == 2)
            {
                append(groupNameField);
            }
            else
            {
                // Four items means the group name field is present at index 3. Moving from index 2
                // to 0 leaves the size at 4, so delete(3) removes it. Moving from 0 to 1 finds a
                // size of 3 and does nothing.
                if (size() == 4)
                {
                    delete(size() - 1);
                }
            }
        }
    }

    /**
     * Validate fields.
     * 
     * @return
     *   <code>true</code> if all fields are valid.
     *   <code>false</code> upon validation error.
     */
    public final boolean validate()
    {
        if ("".equals(userNameField.getString()))
        {
            showError("Incorrect user name. Please type it again or choose skip.");
            return false;
        }
        if ("".equals(passwordField.getString()))
        {
            showError("Incorrect password. Please type it again or choose skip.");
            return false;
        }
    
        int selected = importChoice.getSelectedIndex();
        // The group name is checked only for index 2; with the other choices an empty name is
        // accepted.
        if ((selected == 2) && "".equals(groupNameField.getString()))
        {
            showError("Incorrect group name. Please type it again or choose skip.");
            return false;
        }
        return true;
    }

    /**
     * Return <code>true</code> when the form is not skipped and a user name was entered.
     * 
     * @return <code>true</code> when the form is not skipped and a user name was entered.
     */
    public final boolean isReady()
    {
        return !skip && !userNameField.getString().equals("");
    }
            
    public final String getUserName()
    {
        return userNameField.getString();
    }

    public final String getPassword()
    {
        return passwordField.getString();
    }

    public final int getImportChoice()
    {
        return importChoice.getSelectedIndex();
    }
    
    public final String getGroupName()
    {
        return groupNameField.getString();
    }

    public final boolean equals(Object obj)
    {
        if (obj instanceof String)
        {
            if (network == null) return false;
            
            // Both names are lowercased, so the String "abc" matches a network named "ABC".
            return network.name.toLowerCase().equals(((String)obj).toLowerCase());
        }
        else if (obj instanceof AccountInfoForm)
        {
            if (network == null || ((AccountInfoForm)obj).network == null)
            {
                return false;
            }
            
            return network.name.toLowerCase().equals(((AccountInfoForm)obj).network.name.toLowerCase());
        }
        
        return false;
    }
}
