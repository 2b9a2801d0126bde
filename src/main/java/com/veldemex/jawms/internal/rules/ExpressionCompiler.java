/*
 * Compiles a formula string into a tree of lambda nodes that can later be evaluated against two
 * inputs, original_cost and tier. compile tokenizes the whole string first. A recursive-descent
 * Parser then builds nodes with precedence rising from addition to multiplication, unary sign,
 * power and primary. Finally compile requires the END token, so trailing input fails. Every
 * lexical or syntax error is raised as FormulaException, and the compiled result keeps only the
 * root node, so it can be evaluated any number of times.
 */
package com.veldemex.jawms.internal.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Small, deterministic arithmetic compiler. Expressions cannot access
 * reflection, scripting, or Java APIs.
 */
public final class ExpressionCompiler {
    private ExpressionCompiler() {}

    /** Compiles and validates the complete expression. */
    public static CompiledExpression compile(String source) {
        if (source == null) {
            throw new FormulaException("Formula must not be null.");
        }
        Parser parser = new Parser(source);
        Node root = parser.parseExpression();
        // Without this check "2 x" would compile as just 2; here the unparsed NAME token makes
        // compilation fail.
        parser.require(TokenType.END, "Unexpected trailing input.");
        return new CompiledExpression(root);
    }

    /**
     * Evaluation does not check the result, so IEEE rules apply: "1/0" yields Infinity and "0/0"
     * yields NaN.
     */
    public static final class CompiledExpression {
        private final Node root;

        private CompiledExpression(Node root) {
            this.root = root;
        }

        public double evaluate(double originalCost, double tier) {
            return root.evaluate(originalCost, tier);
        }
    }

    /**
     * Extending IllegalArgumentException lets callers that already catch that type also catch
     * formula errors.
     */
    public static final class FormulaException extends IllegalArgumentException {
        FormulaException(String message) {
            super(message);
        }
    }

    private enum TokenType {
        NUMBER, NAME, PLUS, MINUS, STAR, SLASH, PERCENT, CARET,
        LEFT_PAREN, RIGHT_PAREN, COMMA, END
    }

    /**
     * number is only meaningful for NUMBER tokens; position is the character index where the token
     * starts in the source.
     */
    private static final class Token {
        private final TokenType type;
        private final String text;
        private final double number;
        private final int position;

        private Token(TokenType type, String text, double number, int position) {
            this.type = type;
            this.text = text;
            this.number = number;
            this.position = position;
        }
    }

    private interface Node {
        double evaluate(double originalCost, double tier);
    }

    private static final class Parser {
        private final String source;
        private final List<Token> tokens;
        /**
         * Index of the next unconsumed token; tokens always ends with an END token, and only
         * compile's final require consumes it, so peek stays in range while parsing.
         */
        private int current;

        private Parser(String source) {
            this.source = source;
            this.tokens = ExpressionCompiler.tokenize(source);
        }

        private Node parseExpression() {
            return parseAddition();
        }

        private Node parseAddition() {
            Node node = parseMultiplication();
            // The loop makes addition left-associative: "10 - 3 - 2" builds (10 - 3) - 2 = 5.
            while (match(TokenType.PLUS) || match(TokenType.MINUS)) {
                final Token operator = previous();
                // The operands are copied into final locals because each lambda must capture fixed
                // nodes while node itself keeps being reassigned.
                final Node left = node;
                final Node right = parseMultiplication();
                node = operator.type == TokenType.PLUS
                        ? (origin, tier) -> left.evaluate(origin, tier) + right.evaluate(origin, tier)
                        : (origin, tier) -> left.evaluate(origin, tier) - right.evaluate(origin, tier);
            }
            return node;
        }

        private Node parseMultiplication() {
            Node node = parseUnary();
            while (match(TokenType.STAR) || match(TokenType.SLASH) || match(TokenType.PERCENT)) {
                final Token operator = previous();
                final Node left = node;
                final Node right = parseUnary();
                if (operator.type == TokenType.STAR) {
                    node = (origin, tier) -> left.evaluate(origin, tier) * right.evaluate(origin, tier);
                } else if (operator.type == TokenType.SLASH) {
                    node = (origin, tier) -> left.evaluate(origin, tier) / right.evaluate(origin, tier);
                } else {
                    // Java's floating remainder keeps the sign of the dividend, so "-7 % 3"
                    // evaluates to -1, not 2.
                    node = (origin, tier) -> left.evaluate(origin, tier) % right.evaluate(origin, tier);
                }
            }
            return node;
        }

        private Node parseUnary() {
            // Unary plus is consumed and adds no node. Because unary binds looser than power,
            // "-2^2" parses as -(2^2) = -4.
            if (match(TokenType.PLUS)) {
                return parseUnary();
            }
            if (match(TokenType.MINUS)) {
                final Node operand = parseUnary();
                return (origin, tier) -> -operand.evaluate(origin, tier);
            }
            return parsePower();
        }

        // Right-associative: the exponent is parsed as a unary expression.
        private Node parsePower() {
            // Only one caret is handled here; chaining comes from parseUnary calling back into
            // parsePower, so "2^3^2" is 2^(3^2) = 512 and "2^-1" is 0.5.
            Node node = parsePrimary();
            if (match(TokenType.CARET)) {
                final Node left = node;
                final Node right = parseUnary();
                node = (origin, tier) -> Math.pow(left.evaluate(origin, tier), right.evaluate(origin, tier));
            }
            return node;
        }

        private Node parsePrimary() {
            if (match(TokenType.NUMBER)) {
                final double value = previous().number;
                return (origin, tier) -> value;
            }
            if (match(TokenType.NAME)) {
                final Token name = previous();
                // A name directly followed by '(' is always treated as a function call, so
                // "tier(1)" reports an unknown function rather than a variable.
                if (match(TokenType.LEFT_PAREN)) {
                    return parseFunction(name);
                }
                // Variable names are compared exactly, so "Tier" or "ORIGINAL_COST" are rejected
                // as unknown.
                if ("original_cost".equals(name.text)) {
                    return (origin, tier) -> origin;
                }
                if ("tier".equals(name.text)) {
                    return (origin, tier) -> tier;
                }
                throw error(name, "Unknown variable '" + name.text + "'.");
            }
            if (match(TokenType.LEFT_PAREN)) {
                final Node node = parseExpression();
                require(TokenType.RIGHT_PAREN, "Expected ')' after expression.");
                return node;
            }
            throw error(peek(), "Expected a number, variable, function, or parenthesized expression.");
        }

        private Node parseFunction(Token name) {
            List<Node> arguments = new ArrayList<Node>();
            // An empty argument list is accepted here and then rejected by the arity check, so
            // "min()" reports that two arguments are required.
            if (!check(TokenType.RIGHT_PAREN)) {
                do {
                    arguments.add(parseExpression());
                } while (match(TokenType.COMMA));
            }
            require(TokenType.RIGHT_PAREN, "Expected ')' after function arguments.");

            if ("min".equals(name.text) || "max".equals(name.text)) {
                requireArity(name, arguments, 2);
                final Node first = arguments.get(0);
                final Node second = arguments.get(1);
                return "min".equals(name.text)
                        ? (origin, tier) -> Math.min(first.evaluate(origin, tier), second.evaluate(origin, tier))
                        : (origin, tier) -> Math.max(first.evaluate(origin, tier), second.evaluate(origin, tier));
            }
            // Function names are checked only after the arguments parse, so a syntax error inside
            // the arguments is reported before an unknown function name.
            if ("abs".equals(name.text) || "floor".equals(name.text) || "ceil".equals(name.text) || "round".equals(name.text)) {
                requireArity(name, arguments, 1);
                final Node argument = arguments.get(0);
                if ("abs".equals(name.text)) {
                    return (origin, tier) -> Math.abs(argument.evaluate(origin, tier));
                }
                if ("floor".equals(name.text)) {
                    return (origin, tier) -> Math.floor(argument.evaluate(origin, tier));
                }
                if ("ceil".equals(name.text)) {
                    return (origin, tier) -> Math.ceil(argument.evaluate(origin, tier));
                }
                // round is floor(x + 0.5), so halves go toward positive infinity: round(2.5) = 3
                // and round(-2.5) = -2.
                return (origin, tier) -> Math.floor(argument.evaluate(origin, tier) + 0.5D);
            }
            throw error(name, "Unknown function '" + name.text + "'.");
        }

        private void requireArity(Token name, List<Node> arguments, int expected) {
            if (arguments.size() != expected) {
                throw error(name, "Function '" + name.text + "' requires " + expected
                        + " argument" + (expected == 1 ? "" : "s") + ".");
            }
        }

        /**
         * Advances past the current token only when it has the given type, so the loops above can
         * try several operators in turn.
         */
        private boolean match(TokenType type) {
            if (!check(type)) {
                return false;
            }
            current++;
            return true;
        }

        private boolean check(TokenType type) {
            return peek().type == type;
        }

        private Token previous() {
            return tokens.get(current - 1);
        }

        private Token peek() {
            return tokens.get(current);
        }

        private void require(TokenType type, String message) {
            if (!match(type)) {
                throw error(peek(), message);
            }
        }

        /**
         * The position is a character index into the original source, counting the whitespace that
         * the tokenizer skipped.
         */
        private FormulaException error(Token token, String message) {
            return new FormulaException(message + " At position " + token.position + " in '" + source + "'.");
        }
    }

    /**
     * Scans the source once, skipping whitespace, emitting single-character tokens for operators,
     * parentheses and commas, and scanning numbers and identifiers greedily.
     */
    private static List<Token> tokenize(String source) {
        List<Token> tokens = new ArrayList<Token>();
        int index = 0;
        while (index < source.length()) {
            char character = source.charAt(index);
            if (Character.isWhitespace(character)) {
                index++;
                continue;
            }
            int position = index;
            switch (character) {
                case '+': tokens.add(simple(TokenType.PLUS, character, position)); index++; continue;
                case '-': tokens.add(simple(TokenType.MINUS, character, position)); index++; continue;
                case '*': tokens.add(simple(TokenType.STAR, character, position)); index++; continue;
                case '/': tokens.add(simple(TokenType.SLASH, character, position)); index++; continue;
                case '%': tokens.add(simple(TokenType.PERCENT, character, position)); index++; continue;
                case '^': tokens.add(simple(TokenType.CARET, character, position)); index++; continue;
                case '(': tokens.add(simple(TokenType.LEFT_PAREN, character, position)); index++; continue;
                case ')': tokens.add(simple(TokenType.RIGHT_PAREN, character, position)); index++; continue;
                case ',': tokens.add(simple(TokenType.COMMA, character, position)); index++; continue;
                default:
            }
            // A number is digits, an optional '.', more digits and an optional exponent; ".5" and
            // "5." are accepted, a lone "." is rejected, and "1.2.3" becomes the two numbers 1.2
            // and .3, which later fail as trailing input.
            if (Character.isDigit(character) || character == '.') {
                int start = index;
                boolean digit = false;
                while (index < source.length() && Character.isDigit(source.charAt(index))) {
                    digit = true;
                    index++;
                }
                if (index < source.length() && source.charAt(index) == '.') {
                    index++;
                    while (index < source.length() && Character.isDigit(source.charAt(index))) {
                        digit = true;
                        index++;
                    }
                }
                if (!digit) {
                    throw new FormulaException("Invalid numeric literal at position " + start + ".");
                }
                // An exponent needs at least one digit after its optional sign, so "1e3" and
                // "1e-3" are accepted but "1e" and "1e+" are rejected.
                if (index < source.length() && (source.charAt(index) == 'e' || source.charAt(index) == 'E')) {
                    int exponent = index++;
                    if (index < source.length() && (source.charAt(index) == '+' || source.charAt(index) == '-')) {
                        index++;
                    }
                    int exponentDigits = index;
                    while (index < source.length() && Character.isDigit(source.charAt(index))) {
                        index++;
                    }
                    if (exponentDigits == index) {
                        throw new FormulaException("Invalid exponent at position " + exponent + ".");
                    }
                }
                String text = source.substring(start, index);
                double value;
                try {
                    value = Double.parseDouble(text);
                } catch (NumberFormatException exception) {
                    throw new FormulaException("Invalid numeric literal '" + text + "'.");
                }
                // A literal too large for a double, such as "1e400", parses to infinity and is
                // rejected here.
                if (!Double.isFinite(value)) {
                    throw new FormulaException("Numeric literal must be finite: '" + text + "'.");
                }
                tokens.add(new Token(TokenType.NUMBER, text, value, start));
                continue;
            }
            // Identifiers start with a letter or underscore and continue with letters, digits or
            // underscores; Character.isLetter also accepts non-ASCII letters.
            if (Character.isLetter(character) || character == '_') {
                int start = index++;
                while (index < source.length()) {
                    char next = source.charAt(index);
                    if (!Character.isLetterOrDigit(next) && next != '_') {
                        break;
                    }
                    index++;
                }
                tokens.add(new Token(TokenType.NAME, source.substring(start, index), 0.0D, start));
                continue;
            }
            // Any other character, such as '$' or '#', stops tokenizing with its position.
            throw new FormulaException("Unexpected character '" + character + "' at position " + position + ".");
        }
        // The END token sits at source.length(), so errors at the end of input report that
        // position.
        tokens.add(new Token(TokenType.END, "", 0.0D, source.length()));
        return tokens;
    }

    private static Token simple(TokenType type, char character, int position) {
        return new Token(type, Character.toString(character), 0.0D, position);
    }
}
