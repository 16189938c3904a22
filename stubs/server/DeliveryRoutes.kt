package stubs.server

/** The backend stand-in's calls of the delivery screens. */
internal fun CourierServer.deliveryRoutes() {
}
