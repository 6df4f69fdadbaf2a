package com.renlalio.trident.app.services.labeling

/** Fetches labeling (agreements, manuals, configuration) from the labeling server. */
interface LabelingService
