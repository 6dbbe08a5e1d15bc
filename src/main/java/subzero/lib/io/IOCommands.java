/*
 * Line-ending sequences whose toString yields the raw characters, ready for concatenation.
 */
package subzero.lib.io;

public enum IOCommands {

  CRLF("\r\n"),
  LF("\n"),
  CR("\r"),
  CR0("\r\0");

  private String cmd;

  IOCommands(String cmd) {
    this.cmd = cmd;
  }

  public String toString() {
    return cmd;
  }
}
