/*
 * Callbacks through which loaders hand back feed arrays, completion flags, downloaded items by
 * type code, and errors.
 */
package com.melmevel;

import org.json.JSONArray;

public interface ResourceInterface {
	void eumakhFeedLoaded(JSONArray result, String category, int offset);
    void fullLoadComplete(boolean successful);
    void rssLoadComplete(boolean successful);
    void itemDownloadComplete(boolean specific, String contentId, int type, Object result);
    void reportError(int type, String msg, String err);
}
