/*
 * Lets web plugins reload the current page or return home, and also receive URL-override
 * callbacks.
 */
package ce.framework.web.core;

/**
 * WebKit插件调用的页面容器
 */
public interface WebKitContext extends JSWebViewClient.OnshouldOverrideUrlLoadingListener {

	public void reload();

	public void goHome();
}
