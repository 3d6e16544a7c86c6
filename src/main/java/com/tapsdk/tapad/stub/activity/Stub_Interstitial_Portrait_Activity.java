package com.tapsdk.tapad.stub.activity;

/**
 * The interstitial video in portrait; the manifest sets the orientation.
 */
public class Stub_Interstitial_Portrait_Activity extends Stub_Standard_Portrait_Activity {
}
