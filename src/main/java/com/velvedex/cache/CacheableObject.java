package com.velvedex.cache;

import java.util.Calendar;
import java.util.Date;

public class CacheableObject {

    private Date dateofExpiration = null; // null means never expire

    private Object identifier = null;

    public Object object = null; // public so as not to have to explicitely
    // cast

    /**
     * @param anObject the object to get cached
     * @param anIdentifier object use to identify and retrieve uniquely this
     *        CacheableObject
     * @param aMinute number of minutes for the time to live of the object. If
     *        0, then the object doesn't expire.
     */
    public CacheableObject(Object anObject, Object anIdentifier, int aMinute) {
        object = anObject;
        identifier = anIdentifier;
        // Zero leaves the date null, so the object never expires. With 5, an object created at
        // 10:00 expires just after 10:05; a negative value sets a past date, so the object is
        // expired at once.
        if (aMinute != 0) {
            dateofExpiration = new java.util.Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateofExpiration);
            calendar.add(Calendar.MINUTE, aMinute);
            dateofExpiration = calendar.getTime();
        }
    }

    /**
     * @return true if the object is expired false otherwise
     */
    public boolean isExpired() {
        // The test is strictly before now, so an object still counts as live at its exact expiry
        // millisecond.
        if ((dateofExpiration != null) && (dateofExpiration.before(new java.util.Date()))) {
            return true;
        }

        return false;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Used by the different debugging traces
     */
    public String toString() {
        // Needs a non-null cached object, because getClass() is called on it.
        return "Id: <" + getIdentifier() + ">" + "; Exp: <" + dateofExpiration + ">" + "; Content: <" + getObject().getClass().getName() + ">" + "<" + getObject() + ">";
    }
}
