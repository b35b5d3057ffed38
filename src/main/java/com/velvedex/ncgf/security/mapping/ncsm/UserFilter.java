package com.velvedex.ncgf.security.mapping.ncsm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class implements a User filter.  This class provides methods that are able to filter users based on a predefined rule.
 * The rules are constructed according to the following pattern
 * <br>&lt;rule&gt;<br><br>or<br><br>&lt;rule&gt; OR &lt;rule&gt; [OR &lt;rule&gt;]*
 * <br><br>where the expression '[...]*' stands for any number of occurrences of the rule in the square braces including 0.
 * <br><br>Each term of this rule, called &lt;rule&gt;, can be any of the following
 * <br><br>role='&lt;any Netcool role name excluding the quotes&gt;'
 * <br><br>Terms that can't be resolved are ignored; if no term matches, match yields false.
 */
public class UserFilter {
    private Collection filterRoles = new HashSet();
    private static Logger log = Logger.getLogger(UserFilter.class);

    public UserFilter(String filter) {

        Pattern pattern1 = Pattern.compile(" *role='(.+)' *");
        String[] partFilters = filter.split(" OR ");
        for(int i=0; i< partFilters.length; i++) {
            Matcher matcher = pattern1.matcher(partFilters[i]);
            if (matcher.matches() && matcher.groupCount()>0) {
                filterRoles.add(matcher.group(1).trim());
            }
        }
    }

    public boolean match(Collection rolesToMatch) {
        Iterator iter = rolesToMatch.iterator();
        while (iter.hasNext()) {
            Object role = iter.next();

            //if the role is in our filterRoles, we have match and can return true immediatly
            if (filterRoles.contains(role)) {
                return true;
            }
        }

        //if not match is found - must return false
        return false;
    }

    public static void main(String[] args) throws Exception {
        Collection roles = new HashSet();
        roles.add("netcool_ro");
        roles.add("ncw_user");
        roles.add("ncw_admin");
        roles.add("netcool_rw");

        if (new UserFilter("role='ncw_user' OR role='ncw_admin'").match(roles)==false) throw new Exception();
        if (new UserFilter("role='ncw_admin'").match(roles)== false) throw new Exception();
        if (new UserFilter("role='ncw_admin' OR role='ncw_user' OR role='netcool_ro'").match(roles)==false) throw new Exception();
        if (new UserFilter("role=' ncw_user '").match(roles)==false) throw new Exception();


        if (new UserFilter("role='ncp_admin'").match(roles)==true) throw new Exception();
        if (new UserFilter("").match(roles)==true) throw new Exception();
        if (new UserFilter("role=''").match(roles)==true) throw new Exception();
        if (new UserFilter("role='ncw_user' AND role='ncw_admin'").match(roles)==true) throw new Exception();
        if (new UserFilter("roles='ncw_admin'").match(roles)==true) throw new Exception();
        
    }
}
