/*
 * Returns `vm.cancelLogin` as a bound reference for use as a callback.
 */
package art.lazying.weblog

internal fun AccountSheetCancelLogin(vm: MainViewModel) = vm::cancelLogin
