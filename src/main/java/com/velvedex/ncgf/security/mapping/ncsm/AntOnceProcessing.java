package com.velvedex.ncgf.security.mapping.ncsm;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Reports whether command files are still waiting in the antonce directory. main prints "DENY
 * LOGIN" when allowLogin() returns true and "ALLOW LOGIN" otherwise.
 */
public class AntOnceProcessing {
    private static Logger log = Logger.getLogger(AntOnceProcessing.class);
    private boolean fileToProcess = false;

    private boolean isFileToProcess() {
        return fileToProcess;
    }

    private void setFileToProcess(boolean b) {
        fileToProcess = b;
    }

    public static void main(String[] args) {
        if (new AntOnceProcessing().allowLogin()) {
            System.out.println("DENY LOGIN");
        } else {
            System.out.println("ALLOW LOGIN");
        }
    }

    /**
     * Checks the command processing directory for files still to be processed.
     * Returns true if the directory contains any .xml files to be processed,
     * otherwise false.
     */
    public boolean allowLogin() {
        // The scan only ever sets the flag to true. A second call on the same instance keeps
        // returning true even after the files are gone.
        antonceFilesExist(getAntonceDir());
        return isFileToProcess();
    }

    /**
     * Recursively find out if there are any .xml files in the given directory.
     */
    private void antonceFilesExist(String srcdir) {
        File fsrcdir = new File(srcdir);
        if (fsrcdir.isDirectory()) {
            String[] file_list = fsrcdir.list();
            for ( int i=0; i<file_list.length; i++ ) {
                // Walks the tree recursively, so a matching file at any depth counts.
                antonceFilesExist(srcdir + File.separatorChar + file_list[i]);
            }
        }
        if (!fsrcdir.isDirectory()) {
            // Only plain files are tested, by the suffix of the full path.
            if ( srcdir.endsWith(".xml")) {
                setFileToProcess(true);
            }
        }
    }

    /**
     * Return the directory that should contain command files to process before login
     * is allowed.
     */
    private String getAntonceDir() {
        String fs = System.getProperty("file.separator");
        // Resolves to <catalina.base>/../etc/guifoundation/antonce. If catalina.base is unset, the
        // concatenation starts with the text "null".
        return System.getProperty("catalina.base")+fs+".."+fs+"etc"+fs+"guifoundation"+fs+"antonce";
    }
}
