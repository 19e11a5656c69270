/*
 * Throwable subclass carrying the fixed message "parse task fail".
 */
package xp.print.printservice.printer

class ParseException : Throwable("parse task fail")
