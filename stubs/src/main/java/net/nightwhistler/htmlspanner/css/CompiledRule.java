/*
 * Splits stylesheet text at closing braces and gives each comma-separated selector its own rule
 * with the same declarations, a later duplicate name replacing the earlier one.
 */
package net.nightwhistler.htmlspanner.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (see HtmlSpanner): one stylesheet rule, a selector and its declarations.
 */
public class CompiledRule {
    public final String selector;
    public final Map<String, String> declarations = new LinkedHashMap<>();

    private CompiledRule(String selector) {
        this.selector = selector;
    }

    /**
     * Compiles "a, b { name: value; … }" blocks, comments dropped, into one rule per selector.
     */
    public static List<CompiledRule> compile(String css) {
        List<CompiledRule> rules = new ArrayList<>();
        for (String block : css.replaceAll("(?s)/\\*.*?\\*/", "").split("}")) {
            int open = block.indexOf('{');
            if (open < 0) {
                continue;
            }
            for (String selector : block.substring(0, open).split(",")) {
                CompiledRule rule = new CompiledRule(selector.trim());
                for (String declaration : block.substring(open + 1).split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) {
                        rule.declarations.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                    }
                }
                rules.add(rule);
            }
        }
        return rules;
    }
}
