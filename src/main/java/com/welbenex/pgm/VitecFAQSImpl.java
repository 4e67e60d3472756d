package com.welbenex.pgm;

public class VitecFAQSImpl implements FAQS {
    @Override
    public boolean handleMessage(String msg) {
        final String RELEASE_MSG = "ADM1012";

        // Any message starting with the code counts, whatever follows it.
        if (msg.startsWith(RELEASE_MSG)) {
            PWR power = new PWR();
            try {
                power.releaseJob("JOB2"); //TODO replace with real job ID
            } catch (Exception e) {
                // A failed release is reported as false; messages that don't match return true.
                return false;
            }
        }

        return true; //nothing to do or successfully handled. return false if error handling message
    }
}
