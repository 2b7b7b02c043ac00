/*
 * One named profile value with attributes. Equality and hash use only the name, case-sensitively.
 */
package unnamed;

public final class ProfileField {
    public String name;
    public String value;
    public String valueType = "ACTUAL";
    public String status;
    public String encoding;
    public boolean pending;

    public ProfileField (){

    }

    public ProfileField (String name){
        this.name = name;
    }

    public final int hashCode(){
        return name.hashCode();
    }

    public final boolean equals(Object obj){
        if (obj instanceof ProfileField)
            return name.equals (((ProfileField) obj).name);

        return false;
    }

    /**
     * The name is not included. For example, the default value type with value "x" gives
     * ";value-type=ACTUAL:x".
     */
    public final String toString(){
        StringBuffer tmp = new StringBuffer();

        if (valueType != null)
            tmp.append (";value-type").append ('=').append (valueType);

        if (status != null)
            tmp.append (";status").append ('=').append (status);

        if (encoding != null)
            tmp.append (";encoding").append ('=').append (encoding);

        tmp.append (":");

        if (value != null)
            tmp.append (value);

        return tmp.toString();
    }
}
