// Stands in for the media engine's shared rendering context (com.obravex.mediasdk is not served).
// This engine draws no video, so the context holds no GL state: it is the handle its renderers share.
package com.obravex.mediasdk.render

class AMRTCEglBase
