/*
 * Returns `vm.refresh` as a bound reference for use as a callback.
 */
package art.lazying.weblog

internal fun ConnectionNoticeRefresh(vm: MainViewModel) = vm::refresh
