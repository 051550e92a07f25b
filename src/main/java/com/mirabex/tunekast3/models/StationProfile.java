package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.List;

/**
 * The radio station that the app plays: its stream, what plays before the stream (an ad, then the
 * breaking news items) and its logo and web site.
 */
public class StationProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String streamUrl;
	private final String adBeforeStreamUrl;
	private final List<String> breakingNewsUrls;
	private final String logoUrl;
	private final String logoMd5;
	private final String webSiteUrl;

	public StationProfile(String streamUrl, String adBeforeStreamUrl, List<String> breakingNewsUrls,
			String logoUrl, String logoMd5, String webSiteUrl) {
		this.streamUrl = streamUrl;
		this.adBeforeStreamUrl = adBeforeStreamUrl;
		this.breakingNewsUrls = breakingNewsUrls;
		this.logoUrl = logoUrl;
		this.logoMd5 = logoMd5;
		this.webSiteUrl = webSiteUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	/** Empty or null when the station has no ad before the stream. */
	public String getAdBeforeStreamUrl() {
		return adBeforeStreamUrl;
	}

	public List<String> getBreakingNewsUrls() {
		return breakingNewsUrls;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}
}
