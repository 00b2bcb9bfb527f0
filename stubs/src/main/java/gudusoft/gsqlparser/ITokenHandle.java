// Stand-in for the gudusoft.gsqlparser SQL parser library: a callback told of every token after tokenizing.
package gudusoft.gsqlparser;

public interface ITokenHandle {
    void processToken(TSourceToken token);
}
