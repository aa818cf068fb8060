/*
 * Reports the device's IPv4 address through one shared instance that is created when the class
 * loads. The tests compare the clientIp in sent bodies against getPhoneIP.
 */
package com.obnevel.phoneInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What the library reads of the device it runs on.
 */
public class PhoneInfo {
    private static PhoneInfo singleton = new PhoneInfo();

    public static PhoneInfo getSingleton(){
        return singleton;
    }

    /**
     * The first non-loopback IPv4 address that the network interfaces report, or null if there is
     * none.
     */
    public String getPhoneIP(){
        try {
            // Interfaces and addresses are taken in the order the platform lists them, and no
            // check is made that an interface is up, so the first match wins.
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())){
                for(InetAddress address : Collections.list(networkInterface.getInetAddresses())){
                    if(address instanceof Inet4Address && !address.isLoopbackAddress()){
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while listing is printed and then gives null, the same result as
            // finding no address.
            e.printStackTrace();
        }
        return null;
    }
}
