/*
 * Mutable Lombok bean. It is built empty and then set, or with both fields in declaration order:
 * job id, then status.
 */
package com.calvitra.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The answer to a request that started an asynchronous job: the job's id and a status word. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class JobStoreStatus {
    private long jobId;
    private String status;
}
