package com.tapsdk.tapad.stub.activity;

/**
 * The interstitial video in landscape; the manifest sets the orientation.
 */
public class Stub_Interstitial_Landscape_Activity extends Stub_Standard_Portrait_Activity {
}
