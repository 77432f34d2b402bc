package org.telvolor.client;

import org.telvolor.youtube.YoutubeService;

/**
 * Single hub through which the client reaches each service. Every getter returns the service of
 * its declared type.
 */
public interface ServiceCenter {

	/**
	 * @return the NetworkService
	 */
	public abstract NetworkService getNetworkService();

	/**
	 * @return the LocationService
	 */
	public abstract LocationService getLocationService();

	/**
	 * @return the UserDataCenter
	 */
	public abstract UserDataCenter getUserDataCenter();

	/**
	 * @return the PebbleHistoryService
	 */
	public abstract PebbleHistoryService getHistoryService();

	/**
	 * @return the profileService
	 */
	public abstract ProfileService getProfileService();

	/**
	 * @return the PostPebbleService
	 */
	public abstract PostPebbleService getPostPebbleService();

	public abstract ReviewService getReviewService();

	public abstract ImageService getImageService();

	public abstract UpdateService getUpdateService();

	public abstract YoutubeService getYoutubeService();

	public abstract FeaturedService getFeaturedService();

	/**
	 * @return the CategoryService
	 */
	public abstract CategoryService getCategoryService();

	/**
	 * @return the translateService
	 */
	public abstract TranslateService getTranslateService();

	/**
	 * @return the SearchService
	 */
	public abstract SearchService getSearchService();

	/**
	 * @return the PreviewService
	 */
	public abstract PreviewService getPreviewService();

	public abstract GreetingCardService getGreetingCardService();

	public abstract TileService getTileService();

	public abstract AccountService getAccountService();

	/**
	 * Stops the services reachable from this center. Don't call the getters afterwards and expect
	 * them to keep running.
	 */
	public abstract void stopAllServices();

}
