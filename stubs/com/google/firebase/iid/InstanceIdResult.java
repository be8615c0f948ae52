// Stand-in for Firebase Instance ID (firebase-iid), a push service: the result of an instance
// id request.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
