/*
 * Declares searches by kind or keyword, ordered by distance or time, each returning a
 * SearchClient.
 */
package org.telvolor.client;

public interface SearchService {

	SearchClient searchKindByDistance(String kind, int lat, int lon);

	SearchClient searchKeywordByDistance(String keyword, int lat, int lon);

	SearchClient searchKindByTime(String kind);
	
	SearchClient searchKeywordByTime(String keyword);

	SearchClient whatsNew();
}
