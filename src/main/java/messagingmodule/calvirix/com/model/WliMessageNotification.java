/*
 * Carries one notification's fields; compareTo orders them newest first, and copy returns a new
 * instance with each field assigned from this one.
 */
package messagingmodule.calvirix.com.model;

public class WliMessageNotification implements Comparable<WliMessageNotification>{

	public int Id;
	public long CreatedOn;
	public String Text;
	public String Title;
	public String Sound;
	public String DriverId;


	@Override
	public int compareTo(WliMessageNotification other) {
		// With this at 200 and other at 100, Long.compare(100, 200) is negative, so the newer item
		// sorts first.
		return Long.compare(other.CreatedOn, this.CreatedOn);
	}

	public WliMessageNotification copy(){
		WliMessageNotification o =  new WliMessageNotification();
		o.Id = this.Id;
		o.CreatedOn = this.CreatedOn;
		o.Text = this.Text;
		o.Title = this.Title;
		o.Sound = this.Sound;
		o.DriverId = this.DriverId;
		return o;
	}

}
