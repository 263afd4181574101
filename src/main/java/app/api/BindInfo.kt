/*
 * An API refusal as the bind prompt reads it: the error code as text ("1100" bind a phone first,
 * "1101" bind an email first) and the server's message. BindPromptDialog decides from both.
 */
package app.api

data class BindInfo(val code: String?, val errorMsg: String?)
