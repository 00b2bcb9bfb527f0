// Stand-in for the gudusoft.gsqlparser SQL parser library: the kinds of source tokens the lexer makes.
package gudusoft.gsqlparser;

public enum ETokenType {
    ttwhitespace, ttcomment, ttidentifier, ttkeyword, ttquotedidentifier, ttstring, ttnumber,
    ttequals, ttoperator, ttleftparenthesis, ttrightparenthesis, ttcomma, ttperiod, ttsemicolon, ttunknown
}
