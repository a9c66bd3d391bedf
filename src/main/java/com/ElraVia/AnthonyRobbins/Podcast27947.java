package com.ElraVia.AnthonyRobbins;

// SKELETON: to be written for real.
public class Podcast27947 extends AndromoActivity {
	@Override protected void setContentView() { setContentView(R.layout.podcast_episode_list); }
	@Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast27947_activity_title); }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isParentReachable() { return true; }
}
