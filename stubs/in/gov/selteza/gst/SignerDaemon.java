/*
 * Stand-in for the signer, a separate program that HotPlugListener launches when a smart card
 * device appears. It only says that it started.
 */
package in.gov.selteza.gst;

public class SignerDaemon {

    public static void main(String[] args) {
        System.out.println("SignerDaemon started");
    }
}
