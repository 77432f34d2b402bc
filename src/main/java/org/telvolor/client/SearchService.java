package org.telvolor.client;

public interface SearchService {

	/**
	 * The distance searches take two int coordinates; the time searches and whatsNew take none.
	 */
	SearchClient searchKindByDistance(String kind, int minlat, int minl);

	SearchClient searchKeywordByDistance(String keyword, int minlat, int minlon);

	SearchClient searchKindByTime(String kind);
	
	SearchClient searchKeywordByTime(String keyword);

	SearchClient whatsNew();
}
