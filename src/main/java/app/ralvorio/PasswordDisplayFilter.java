/*
 * Formats a partial password result as the accumulate prompt followed by the typed text in bold,
 * with spaces removed. For example, the prompt Password: and the result 1 2 3 give Password:
 * <b>123</b>, which is parsed as enriched text. A null result shows the prompt with empty bold
 * text.
 */
package app.ralvorio;

import com.belravan.display.AttributedText;

final class PasswordDisplayFilter implements Resolver {
    private final PasswordPlugin owner;

    private PasswordDisplayFilter(final PasswordPlugin owner) {
        this.owner = owner;
    }

    public Object resolve(final String resultText) {
        final String typedText = resultText == null ? "" : PasswordPlugin.removeSpacesFrom(resultText);

        Log.debug("GetPasswordPlugin$MyDisplayFilter", "filter", "Result["+typedText.length()+"]");
        final String displayText = new StringBuffer().
            append(PasswordPlugin.getAccumulatePrompt(owner)).
            append(" ").
            append("<b>").
            append(typedText).
            append("</b>").
            toString();

        return AttributedText.parseEnriched(displayText, null);
    }

    PasswordDisplayFilter(final PasswordPlugin owner, final FilterMarker marker) {
        this(owner);
    }
}
