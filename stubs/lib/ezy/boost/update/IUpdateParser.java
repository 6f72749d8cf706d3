/*
 * Stand-in for the ezy.boost.update library (not served): reads the server's answer into an UpdateInfo.
 */
package ezy.boost.update;

public interface IUpdateParser {
    UpdateInfo parse(String source) throws Exception;
}
