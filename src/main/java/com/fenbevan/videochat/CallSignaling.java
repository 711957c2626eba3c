/*
 * Groups plain data holders for call signalling: app version, call and connection settings, relay
 * status, user identity, an invite and the state of a call. None of them has any behaviour; each
 * is only a set of public fields.
 */
package com.fenbevan.videochat;

public class CallSignaling {
    
    public static class VersionInfo {
        
        public int versionCode;
    }
    
    /**
     * Media and connection settings for one call, with video frame rate and audio and video bit
     * rates as integers.
     */
    public static class CallConfig {
        
        public String callId;
        public String channelToken;
        public String webSocketURL;
        public String gaeBaseUrl;
        public String pcConfig;
        public String pcConstraints;
        public String mediaConstraints;
        public String turnData;
        public int videoFPS;
        public int videoBitRate;
        public int audioBitRate;
        /**
         * Boxed, so the value can be null as well as true or false.
         */
        public Boolean isRelayOnly;
    }
    
    public static class RelayStatus {
        
        public int status;
        public Boolean isRelayOnly;
    }
    
    public static class UserInfo {
        
        public String email;
        public String regId;
        public String id;
    }

    /**
     * Identifies the callee and the caller; the boxed version may be null.
     */
    public static class CallInvite {

        public String calleeId;
        public String callerId;
        public String callerName;
        public Integer version;
    }

    /**
     * Tracks both parties and whether the call was answered, with separate local and remote
     * version numbers.
     */
    public static class CallState {
        public String callerId;
        public String calleeId;
        public boolean hasAnswered;
        public Integer version;
        public Integer versionRemote;
    }
}
