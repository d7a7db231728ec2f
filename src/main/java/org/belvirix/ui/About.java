package org.belvirix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/** Shows the provisioned About (viewId 1) or FAQ (viewId 2) content, which is HTML. */
public class About extends Activity {

	public static final String viewId = "viewId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String content = getIntent().getIntExtra(viewId, 1) == 2 ? BelviRixMain.faq_content : BelviRixMain.about_content;
		((TextView) findViewById(R.id.web_content)).setText(Html.fromHtml(content));
	}
}
