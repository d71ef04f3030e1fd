/*
 * Callback that receives an HTML form submission event together with its parameter map.
 */
package ex.swing;

import java.util.HashMap;

import javax.swing.text.html.FormSubmitEvent;

public interface FormSubmitListener 
{
	public void formSubmit(FormSubmitEvent event, HashMap<String,String> parameters);
}
