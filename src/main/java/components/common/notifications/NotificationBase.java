package components.common.notifications;

import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.RenderType;

/**
 * Base of the notifications that are rendered from templates named by their premise.
 */
public abstract class NotificationBase {
	public String agentId;
	// template name
	public String premise;
	// prefix of export file names
	public String prefix = "";
	// form of attached exports
	public RenderType renderType = RenderType.csv;

	// subject line of the last loaded document template, with ${...} placeholders
	protected String subjectTpl = "";

	protected NotificationBase() {
	}

	public NotificationBase(String premise) {
		this.premise = premise;
	}

	// a first body line "Subject: ..." is taken out of the document as the subject template
	protected void parseSubjectTplLine(HTMLDoc html) {
		String body = html.getTemplateBody();
		if (body == null)
			return;
		int nl = body.indexOf('\n');
		String first = (nl < 0 ? body : body.substring(0, nl)).trim();
		if (first.regionMatches(true, 0, "subject:", 0, 8)) {
			subjectTpl = first.substring(8).trim();
			html.setTemplateBody(nl < 0 ? "" : body.substring(nl + 1));
		}
	}
}
