package com.tapsdk.tapad.stub.activity;

/**
 * The reward video in landscape; the manifest sets the orientation.
 */
public class Stub_Standard_Landscape_Activity extends Stub_Standard_Portrait_Activity {
}
