package net.zalsarix.app.util;

import java.util.Map;

public interface IntContent {

	public void formattach(final Map<String,Object> paramIn);
	
	public void go();
	
	public void refresh();

	public void runJs(final Map<String,Object> paramIn);
	
	public void performGo();
	
	/**
	 * Called to attach/reattach the content view to/from the webview,
	 * or to run some js to display it.
	 */
	public void showContent();

	public void setNap(final NapController nap);

public void setData(final String key, final Object data);

public Object getData(final String key);

/**
 * sets the title from the outside
 * @param title
 */
public void setTitle(final String title);

/**
 * @return the title that has been set from the outside ("setTitle")
 */
public String getTitle();

public void setNeedRefresh(final boolean refresh);
	
	/**
	 * to store some custom var (in the memory)
	 */
	public void storageVar(final Map<String,Object> paramIn);

	public void setWebClient(final AppWebClient webClient);	
	
}
