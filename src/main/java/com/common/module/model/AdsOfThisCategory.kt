package com.common.module.model

/**
 * One ad of an [AdData] category. The app only checks that the list is there.
 */
class AdsOfThisCategory
