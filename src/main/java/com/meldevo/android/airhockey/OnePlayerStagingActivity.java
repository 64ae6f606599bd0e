/*
 * Adds nothing to StagingActivity, giving PlayerSelectActivity its own activity class to launch
 * for one-player matches.
 */
package com.meldevo.android.airhockey;

public class OnePlayerStagingActivity extends StagingActivity { }
