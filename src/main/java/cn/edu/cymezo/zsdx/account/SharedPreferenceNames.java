/*
 * Holds the SharedPreferences file name and the key names stored in it: an ID and password pair
 * for each of several services, a flag for each that marks auto sign-in as learnt, and a general
 * username and password.
 */
package cn.edu.cymezo.zsdx.account;

public class SharedPreferenceNames {

    /**
     * PersonalCenterActivity opens a file with this same name and writes a "password" key using
     * string literals, so changing these constants does not change that code.
     */
    public static final String PREF_NAME = "pocket_nju";

    public static final String GPA_ID = "gpa_id";

    public static final String GPA_PWD = "gpa_password";

    public static final String CURRICULUM_ID = "curriculum_id";

    public static final String CURRICULUM_PWD = "curriculum_password";

    public static final String E_CARD_ID = "e_card_id";

    public static final String E_CARD_PWD = "e_card_password";

    public static final String PE_ID = "pe_id";

    public static final String PE_PWD = "pe_password";

    public static final String LIBRARY_ID = "library_id";

    public static final String LIBRARY_PWD = "library_password";

    public static final String AUTO_SIGN_IN_LEARNT = "auto_sign_in_learnt";

    public static final String CURRICULUM_AUTO_SIGN_IN_LEARNT = "curriculum_auto_sign_in_learnt";

    public static final String GPA_AUTO_SIGN_IN_LEARNT = "gpa_auto_sign_in_learnt";

    public static final String E_CARD_AUTO_SIGN_IN_LEARNT = "e_card_auto_sign_in_learnt";

    public static final String PE_AUTO_SIGN_IN_LEARNT = "pe_auto_sign_in_learnt";

    public static final String LIBRARY_AUTO_SIGN_IN_LEARNT = "library_auto_sign_in_learnt";

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    /**
     * Unlike the other values, this one ends in an underscore.
     */
    public static final String IMAGE_CACHE = "image_";
}
