/*
 * Stand-in for Expo's Promise type, which the project names but never calls.
 */
package expo.modules.kotlin

interface Promise
