/*
 * Stores service info data: the name field takes the url argument, url takes flag, and the name
 * argument only reaches the base class.
 */
package app.tasks;

public final class ServiceInfoTask extends AppTask {
	public final String name;
	public final String url;
	public final Integer count;

	public ServiceInfoTask(String name, String url, Integer count, String flag) {
		super(name, 2);
		this.name = url;
		this.count = count;
		this.url = flag;
	}

	public String getName() {
		return this.name;
	}

	public String getUrl() {
		return this.url;
	}

	public Integer getCount() {
		return this.count;
	}

}
