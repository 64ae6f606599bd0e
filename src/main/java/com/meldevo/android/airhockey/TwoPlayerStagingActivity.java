/*
 * A two-player variant of StagingActivity that adds no behaviour.
 */
package com.meldevo.android.airhockey;

public class TwoPlayerStagingActivity extends StagingActivity {}
